/*
 * Implements the uninstall_database command, which drops a deployment's schema and, when the
 * dropdb switch is given, its whole database. The schema step runs a drop script over an admin
 * connection and records any failure without stopping. The optional database drop runs next, and
 * its result together with the schema outcome decides whether success is set.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.DBScripts;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UninstallDatabaseCommand extends HubExecCommand {

	public static final String CMD = "uninstall_database";

	private static final Logger log = Logger.getLogger(UninstallDatabaseCommand.class);

	/**
	 * These initializers run after the super constructor returns, so the arguments it parsed are
	 * already available to getArgument and hasSwitch.
	 */
	private String deployName = getArgument("name");
	private String dbUser = getArgument("dbuser");
	private boolean dropDB = hasSwitch("dropdb");

	public UninstallDatabaseCommand(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {
		log.debug("UninstallDatabase exec called");

		// The name is normalised and checked before it is used in log messages and in the database
		// drop.
		deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
		
		JDBCConnectionFactory factory = HubExecUtil.getAdminConnectionFactory(this, true);
		boolean schemaDropFailed = false;
		try {			
		    try (Connection conn = factory.getConnection()) {
		        // Execute DB drop schema...
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        DBScripts dbScripts = HubExecUtil.getDBScripts(this);
		        dbScripts.getDropSchemaStream(baos);
		        HubExecUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
		        printlnAndLogInfo("Database uninstalled");                
		                        
		    } 
		} catch (HubRuntimeException | SQLException | IOException e) {
		    schemaDropFailed = true;
		    log.error("error uninstalling schema for deployment '" + deployName + "'", e);
		    setErrorMessage("error uninstalling schema for deployment '" + deployName + "'. " + e.getMessage());            
		}
		
		try {
		    // For example, if the schema drop throws SQLException but dropdb is given and
		    // dropDatabase completes, success is set while the schema error message stays.
		    if (dropDB) {
		        factory = HubExecUtil.getAdminConnectionFactory(this);            
		        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);
		        DatabaseDAO databaseDAO = strategy.getDatabaseDAO();
		        databaseDAO.dropDatabase(deployName, dbUser);
		    }
		    // A success here is recorded only if the schema drop above succeeded or the database
		    // itself was dropped, and overrides nothing in the error message it set.
		    if (!schemaDropFailed || dropDB) {
		        setSuccess(true);
		    }
		} catch (Exception e) {
		    // An exception here skips setSuccess, so success stays unset and the error message is
		    // set again from this exception.
		    log.error("error uninstalling schema for deployment '" + deployName + "'", e);
		    setErrorMessage("error uninstalling schema for deployment '" + deployName + "'. " + e.getMessage());
		}
	}

}
