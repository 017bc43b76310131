/*
 * Base class for one local SQLite table. Each instance is bound to a table name, and creating an
 * instance makes sure that table exists, running the table's SQL script when it is missing. All
 * database work goes through the shared connection from DBConnectionFactory. isTableAvailable and
 * dropTable close that connection when they finish, so the next getConnection call opens a new
 * one. Subclasses supply the record-deletion methods.
 */
package oracle.apps.mobile.model;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

public abstract class DataSource {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DataSource.class);

    private String tableName;

    public DataSource(String tableName) {
        super();
        this.tableName = tableName;

        // Construction goes ahead whatever createTable returns, so an instance can exist without
        // its table if the script is missing or fails.
        if (!isTableAvailable()) {
            createTable();
        }
    }

    /**
     * Creates the table by running the statements of its SQL script.
     * @return true if the script was executed and committed
     */
    public boolean createTable() {
        boolean tableCreated = false;
        InputStream is;
        Statement pStmt = null;
        try {
            //Read sql line by line.
            String ln = "";
            //The statement which has to be executed.
            String strstmt = "";
            is =
oracle.adfmf.util.Utility.getResourceAsStreamFromDisk(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() +
    "/" + DBConstants.SQL_PATH + tableName + ".sql");
            // The script path is the active directory + "/.adf/META-INF/" + table name + ".sql";
            // for example, table "UserPref" reads .adf/META-INF/UserPref.sql. When there is no
            // such file, nothing is run.
            if (is == null) {
                return false;
            }

            BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
            List stmts = new ArrayList();
            // Lines starting with REM or COMMIT are skipped. Other lines are joined with no
            // separator until the text ends in ';', so "CREATE TABLE t (a TEXT," followed by "b
            // TEXT);" becomes "CREATE TABLE t (a TEXT,b TEXT);". A ';' followed by trailing spaces
            // does not end a statement, and text still open at the end of the file is never run.
            for (ln = bReader.readLine(); ln != null;) {
                if (!ln.startsWith("REM") && !ln.startsWith("COMMIT")) {
                    strstmt += ln;
                    if (strstmt.endsWith(";")) {
                        stmts.add(strstmt);
                        strstmt = "";
                        ln = bReader.readLine();
                    } else {
                        //Statement not finished yet, keep appending lines.
                        ln = bReader.readLine();
                    }

                } else {
                    //Ignore comments.
                    ln = bReader.readLine();
                }
            }

            // Auto-commit is turned off so that all statements are committed together at the end.
            // getConnection keeps returning this same open connection inside the loop.
            DBConnectionFactory.getConnection().setAutoCommit(false);

            for (int i = 0; i < stmts.size(); i++) {
                pStmt = DBConnectionFactory.getConnection().createStatement();
                pStmt.executeUpdate((String)stmts.get(i));
            }
            DBConnectionFactory.getConnection().commit();
            tableCreated = true;

        } catch (Exception e) {
        } finally {
            try {
                if (pStmt != null)
                    pStmt.close();
            } catch (SQLException e) {
            }
        }
        return tableCreated;
    }

    /**
     * Check if the table is already available.
     * @return true if available
     */
    public boolean isTableAvailable() {
        boolean exist = false;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = DBConnectionFactory.getConnection();
            // The table name goes between the quote that TABLE_EXISTS_QUERY leaves open and the
            // closing quote added here.
            String selectStmt = DBConstants.TABLE_EXISTS_QUERY + tableName + "'";
            Statement stmt = conn.createStatement();

            rs = stmt.executeQuery(selectStmt);

            exist = rs.next() ? true : false;
        }
        /* A failed lookup counts as a missing table. */
        catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                // This closes the shared connection itself, so the next
                // DBConnectionFactory.getConnection call opens a fresh one.
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
            }

        }
        return exist;
    }

    public boolean dropTable() {
        Connection conn = null;
        PreparedStatement prep = null;
        //Check for table existence;
        if (!isTableAvailable()) {
            return false;
        }
        try {
            // isTableAvailable has just closed the shared connection, so this opens a new one,
            // which is closed again after the drop.
            conn = DBConnectionFactory.getConnection();

            String updateStmnt = "DROP TABLE " + tableName + " ;";
            prep = conn.prepareStatement(updateStmnt);
            prep.execute();
        } catch (Exception e) {
            // false means either that the table was missing or that the DROP failed.
            return false;
        } finally {
            try {
                if (prep != null)
                    prep.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
            }
        }
        return true;
    }

    public abstract boolean deleteRecord(String key);
    
     public abstract boolean deleteRecords(Map recordsKey);

    /**
     * Only changes the target name. The existence check and the table creation run only in the
     * constructor.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
