/*
 * Upgrades a Hub database schema to the version named by the schema_version property and can also
 * append the demo feature set script. exec reads its arguments and deletes all security tokens
 * unless -t is given. It then compares the stored schema version, which defaults to 11.0.0, with
 * the target. The needed SQL is gathered into one in-memory buffer and run through an admin
 * connection, and the target version is then recorded.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpgradeDatabaseCommand extends HubExecCommand{
	private static final Logger log = Logger.getLogger(UpgradeDatabaseCommand.class);
	private static final String VER_11_0_0 = "11.0.0";
	private static final String DEFAULT_SCHEMA_VERSION = VER_11_0_0;

	public static final String CMD = "upgrade_database";

	private String deployName;
	private String connectionURL;
	// this is the schema level we are upgrading to
	private String schemaVersion;
	/**
	 * Both flags are overwritten from the switches each time exec runs; the initial false only
	 * matters before that.
	 */
	private boolean keepSecurityTokens = false;
	private boolean demoFeatureSet = false;
	private ConfigPropertyDAO propertyDAO;

	private SecurityTokenDAO tokenDAO;

	/**
	 * Neither constructor reads arguments; exec reads them each time it is called.
	 */
	public UpgradeDatabaseCommand(Properties properties, String[] args) throws HubRuntimeException {
		super(properties, args);
	}
	
	public UpgradeDatabaseCommand(Properties properties, Map<String,String> argumentMap, Set<String> switchSet) {
		super(properties, argumentMap, switchSet);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException{

		connectionURL = getArgument("dbconn");
		deployName = getArgument("name");
		// Target version read from the command properties. The version currently in the database
		// comes from getOldSchemaVersion.
		schemaVersion = getProperties().getProperty("schema_version");
		keepSecurityTokens = hasSwitch("t");
		demoFeatureSet = hasSwitch("demo");

		if (schemaVersion == null)
			throw new HubRuntimeException("No schema version found in properties");

		deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

		log.debug("Upgrade Database for deployName="+deployName+" deployName="+deployName+" schemaVersion="+schemaVersion+" keepSecurityTokens="+keepSecurityTokens+" demoFeatureSet="+demoFeatureSet);

		if (connectionURL == null)
			throw new HubRuntimeException("Database connection must be specified");

		JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
		propertyDAO = strategy.getConfigPropertyDAO();

		// Tokens are deleted before the version check, so without -t they are removed even when
		// the run ends up making no schema change.
		if (! keepSecurityTokens) {
			tokenDAO = strategy.getSecurityTokenDAO();
			tokenDAO.deleteAll();
		}

		String oldSchemaVersion = getOldSchemaVersion();
		printlnAndLogInfo("Current schema version is "+oldSchemaVersion, log);

		boolean updatingToLatestVersion = isEarlierVersion(oldSchemaVersion);

		// When the schema is not behind and no demo set is requested, exec returns with success,
		// running no script and leaving the stored version untouched.
		if(!updatingToLatestVersion && !demoFeatureSet) {
			printlnAndLogInfo("Hub Database schema version is '"+oldSchemaVersion+"', not updating to "+schemaVersion, log);
			setSuccess(true);
			return;
		}

		try{
			// Both scripts go into one buffer, update first and demo second, so they run together
			// in a single executeSQLStream call on one admin connection.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DBScripts dbScripts = HubExecUtil.getDBScripts(this);

			if(updatingToLatestVersion) {
				dbScripts.getUpdateSchemaStream(baos, oldSchemaVersion);
			}

			if(demoFeatureSet) {
				dbScripts.getDemoFeatureSetStream(baos);
			}

			// An empty buffer means success without opening the admin connection. Control still
			// falls through to recording schemaVersion below.
			if(baos.size() == 0 ) {
				setSuccess(true);
			} else {
				final JDBCConnectionFactory adminCf = HubExecUtil.getAdminConnectionFactory(this, true);
				// try-with-resources closes the admin connection whether or not the script fails.
				try(Connection conn = adminCf.getConnection();) {

					printlnAndLogInfo("Executing sql update script...");

					HubExecUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
					printlnAndLogInfo(". success");

					setSuccess( true );
				}

			}
		}catch( SQLException e ) {
			// Both failure types are wrapped and thrown out of exec, so the new schema version is
			// not recorded.
			throw new HubRuntimeException("error updating db schema for deployment '" + deployName + "'", e);
		}catch( IOException e ) {
			throw new HubRuntimeException("error updating db schema", e);
		}

		printlnAndLogInfo("Updating schema version to "+schemaVersion);
		// Runs whenever the early return was not taken, including a demo-only run, and stores the
		// target version in place of the old one.
		propertyDAO.insertStringProperty("schema_version", schemaVersion, true);
	}

	/**
	 * Compares the two versions part by numeric part, up to the number of parts in the target
	 * version. Example: "12.2.5" against "12.2.10" compares 5 with 10 and returns true, where a
	 * string comparison would not. Equal versions return false.
	 */
	private boolean isEarlierVersion(String checkVersion){
		String oldVersions[] = checkVersion.split("\\.");
		String versions[] = schemaVersion.split("\\.");
		for(int i=0; i<versions.length; i++){
			if(Integer.parseInt(oldVersions[i])<Integer.parseInt(versions[i])){
				return true;
			}
			if(Integer.parseInt(oldVersions[i])>Integer.parseInt(versions[i])){
				return false;
			}
		}
		return false;
	}

	/**
	 * A database with no recorded version is treated as being at 11.0.0, so the update scripts are
	 * chosen from that version onward.
	 */
	private String getOldSchemaVersion() throws HubRuntimeException{
		String oldSchemaVersion = propertyDAO.getHubSchemaVersion();

		if (oldSchemaVersion == null) {
			oldSchemaVersion = DEFAULT_SCHEMA_VERSION;
		}
		return oldSchemaVersion;
	}

	/**
	 * Static usage text, printed without needing a command instance.
	 */
	public static void printHelp(){
		System.out.println("Upgrade Database Command:");
		System.out.println("upgrade_database -name=<name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass>");
	}
}
