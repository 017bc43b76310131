/*
 * Reads a SQL script from a stream as UTF-8 lines and gathers each non-blank, non-comment line
 * into a statement buffer. When a line ends with the current delimiter, the buffer is run through
 * executeStatement and cleared. The delimiter starts as a semicolon and can be changed by a
 * "delimiter X" line or a "-- delim X" comment line. Text still buffered when the stream ends is
 * not executed.
 */
package com.oracle.determinations.util.dbscript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to execute database scripts
 */
public final class DBScriptUtil
{
	private static final Logger log=LogManager.getLogger(DBScriptUtil.class);

	private static final String DEFAULT_DELIMITER=";";

	public static void executeSQLStream(Connection conn, InputStream stream) throws SQLException, IOException
	{
		if (stream==null)
			throw new IOException("Could not read from input stream");

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
		{
			String line;
			String delim=DEFAULT_DELIMITER;

			StringBuilder sql=new StringBuilder();
			line = reader.readLine();
			while (line != null)
			{
				//remove byte order marker, if present
				if (line.startsWith("\uFEFF"))
					line = line.substring(1);

				line=line.trim();
				int len= line.length();
				//if delimiter, set and continue
				if (len>10 && line.substring(0, 10).equalsIgnoreCase("delimiter "))
				{
					delim = line.substring(10).trim();
					log.debug("Delimiter set to '"+delim+"'");
					// The delimiter is already changed before this check, so a pending partial
					// statement aborts the whole script.
					if (sql.length()>0)
						throw new IOException("Misuse of delimiter. Should not have any accumulated sql");
				}
				else
				{
					// A "-- delim" line also starts with "--", so it changes the delimiter and is
					// then skipped as a comment.
					if (len>9 && line.substring(0, 9).equalsIgnoreCase("-- delim "))
					{
						delim=line.substring(9).trim();
						log.debug("Delimiter set to '"+delim+"'");
					}

					//ignore blank line and comment
					if (len == 0 || line.startsWith("--"))
					{
						log.debug("ignoring line '"+line+"'");
					}
					else
					{
						sql.append(line).append('\n');
						//only match delimiter at end of line
						if (line.endsWith(delim))
						{
							// Removes the delimiter and the newline added just above: the line
							// "SELECT 1;" is buffered as "SELECT 1;\n" (10 chars), and 10-1-1
							// leaves "SELECT 1".
							String sqlToExecute=sql.substring(0, sql.length()-delim.length()-1);
							log.debug("Executing sql: "+sqlToExecute);
							executeStatement(conn, sqlToExecute);
							sql = new StringBuilder();
						}
					}
				}
				line = reader.readLine();
			}
		}
	}

	public static void executeStatement(Connection conn, String sql) throws SQLException
	{
		// The statement is closed by try-with-resources. The connection stays open and belongs to
		// the caller.
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			stmt.execute();
		}
	}

}
