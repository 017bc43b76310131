/*
 * Installs a deployment's database from command-line style arguments and switches, which init
 * copies into fields. exec checks the deployment name and connection and can generate and encode
 * an admin password. It renders the schema script into memory, adding demo data under the demo
 * switch. With the chosen connection factory it then creates the schema and user if asked, runs
 * the script, and stores the admin password and app salt. Each failing step records an error
 * message and returns; once the script exists, a failure can also write it to a SQL file when
 * sqlonfail is set.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * Install the HUB Database.
 * </p>
 */
public class InstallDatabaseCommand extends HubExecCommand implements
		SettableExecCommand {
	private static final Logger log = Logger
			.getLogger(InstallDatabaseCommand.class);

	public static final String CMD = "install_database";

	/**
	 * Filled by init from the argument map and switch set; exec later replaces deployName with its
	 * normalised form.
	 */
	private String deployName;
	private String connectionURL;
	private String dbUser;
	private String dbPassword;
	private String tablespaceDataFile;

	private String tempspaceName;
	/**
	 * Path of the fallback SQL file, set only by createSQLFileIfCreateOnFail and shown later by
	 * printResult.
	 */
	private String outputFileName;
	private boolean createDB;
	private boolean createUser;
	private boolean createSQLonFail;
	private String outputDir;
	private String resetPassword;
	private boolean doResetPassword;

	/**
	 * True when exec made up the admin password because resetpass was blank; printResult then
	 * prints it and the admin's change-password flag is stored as 1.
	 */
	private boolean generatedPassword = false;

	/**
	 * Becomes true only after the SQL file was fully written, so printResult can say where to find
	 * it.
	 */
	private boolean sqlFileCreated = false;
	
	/**
	 * Base64 text of the application salt; it reaches the database only through setAdminPassword,
	 * which exec calls only when the doresetpassword switch is set.
	 */
	private String appSalt;
	
	/**
	 * The rendered creation script as UTF-8 text, kept so that a later failure can write it to a
	 * file.
	 */
	private String sql = null;
	
	private boolean demoFeatureSet = false;

	private String sqlFileCreateErrorMessage;

	public InstallDatabaseCommand(Properties p, String[] args) {
		super(p, args);

		init();
	}

	public InstallDatabaseCommand(Properties p, Map<String, String> argumentMap,
			Set<String> switchSet, PrintStream out) {
		super(p, argumentMap, switchSet);
		init();
	}

	public InstallDatabaseCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super (p, argumentMap, switchSet);
		init();
	}
	
	/**
	 * Re-reads every argument and switch field from the map and set, so a value assigned outside
	 * the map, such as a normalised deployName or a generated resetPassword, is overwritten
	 * whenever this runs again.
	 */
	private void init() {
		deployName = getArgument("name");
		connectionURL = getArgument("dbconn");
		dbUser = getArgument("dbuser");
		dbPassword = getArgument("dbpass");
		tempspaceName = getArgument("tmpspace");
		tablespaceDataFile = getArgument("tblspacepath");
		createDB = hasSwitch("createdb");
		createUser = hasSwitch("createuser");
		createSQLonFail = hasSwitch("sqlonfail");
		outputDir = getArgument("out");
		resetPassword = getArgument("resetpass");
		doResetPassword = hasSwitch("doresetpassword");
		demoFeatureSet = hasSwitch("demo");
	}

	@Override
	public void setArgument(String name, String value) {
		// The map is updated first so that init picks up the new value along with all the others.
		getArgumentMap().put(name, value);
		init(); // re-initialise
	}

	@Override
	public void setSwitch(String name, boolean value) {
		if (value) {
			getSwitchSet().add(name);
		} else {
			getSwitchSet().remove(name);
		}
		init(); // re-initialise
	}

	public boolean isGeneratedPassword() {
		return generatedPassword;
	}

	/*
	 * Use this to set the app salt as raw bytes.
	 * @param appSalt
	 */
	public void setAppSalt(byte[] appSalt) {
		// Encodes raw bytes into the same Base64 form that setAppSaltEncoded takes; null clears
		// the salt, so no app_salt property is written.
		this.appSalt = appSalt == null ? null : Base64.encodeToString(appSalt);
	}
	
	/*
	 * Use this to set the app salt if it is already base64 encoded.
	 * @param appSaltEncoded
	 */
	public void setAppSaltEncoded(String appSaltEncoded) {
		this.appSalt = appSaltEncoded;
	}
	
	/**
	 * These setters go through the switch and argument names that init reads, so the values live
	 * in the map and survive re-initialisation.
	 */
	public void setCreateDb(boolean value) {
		setSwitch("createdb", value);
	}
	
	public void setCreateUser(boolean value) {
		setSwitch("createuser", value);
	}
	
	public void setCreateSqlOnFail(boolean value) {
		setSwitch("sqlonfail", value);
	}
	
	public void setOutputDir(String outputDir) {
		setArgument("out", outputDir);
	}
	
	public void setResetAdminPassword(boolean value) {
		setSwitch("doresetpassword", value);
	}
	
	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {

		if (log.isDebugEnabled()) {
			log.debug("InstallDatabase exec called with params " + "deployName="
					+ deployName + " " + "dbUser=" + dbUser + " "
					+ "dbPassword=******" + " " + "createDB=" + createDB
					+ " " + "createSQLonFail=" + createSQLonFail);
		}

		// Both checks run before anything touches the database; each failure records a message and
		// returns early.
		if (deployName == null) {
			setErrorMessage("Deployment name cannot be null");
			return;
		}

		if (connectionURL == null) {
			setErrorMessage("Database connection server and port cannot not be null");
			return;
		}

		try {
			// The normalised name replaces the field and is then used as the schema name, the
			// user's tablespace or database, and for the default output directory.
			deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
		} catch (HubRuntimeException e) {
			setErrorMessage("deployName " + deployName + " cannot be used "
					+ e.getMessage());
			return;
		}

		boolean changePassword = false;

		Encoder encoder = EncoderFactory.getStandardEncoder();

		// securely generate a password for the admin user if needed
		String passwordEncoded = null;
		// A blank resetpass is replaced by a generated password, and changePassword then stores
		// the change flag as 1; a given password leaves the flag at 0. Encoding happens here, so
		// an encoding failure stops the command before the database is touched.
		if (doResetPassword) {
			try {
				if (HubExecUtil.isBlank(resetPassword)) {

					PasswordGenerator gen = new PasswordGenerator();
					resetPassword = gen.generate();
					generatedPassword = true;
					changePassword = true;
				}
				try {
					passwordEncoded = encoder.encodeToString(resetPassword);
				} catch (HubEncodingException e1) {
					log.error("Error encoding password.", e1);
					setErrorMessage("Error encoding password.");
					return;
				}
			} catch (Exception e) {
				log.error("Could not generate admin password "
						+ outputFileName);
				setErrorMessage("Could not generate admin password");
				return;
			}
		}

		ByteArrayOutputStream baos = null;
		// first build the script for the database
		try {
			DBScripts dbScripts = HubExecUtil.getDBScripts(this);

			// don't need to reset admin password in the database creation
			// reset it later if necessary

			baos = new ByteArrayOutputStream();
			// These same bytes are decoded into sql for the fallback file and replayed later as
			// the seeding script, so both carry identical content.
			dbScripts.getCreateSchemaStream(baos);

			if (demoFeatureSet) {
				dbScripts.getDemoFeatureSetStream(baos);
			}

			sql = new String(baos.toByteArray(), "UTF-8");

		} catch (HubRuntimeException | IOException e1) {
			log.error("Error creating schema creation sql", e1);
			setErrorMessage("Error creating schema creation sql: "
					+ e1.getMessage());
			return;
		}

		ConnectionFactory factory;
		
		// create the admin connection
		try {
			 
			// The admin connection factory is used only when a schema or user is created here;
			// otherwise the normal deployment connection backs the DAO.
			if (createDB || createUser) {
				factory = HubExecUtil.getAdminConnectionFactory(this);
			} else {
				factory = HubExecUtil.getConnectionFactory(this);
			}
			
		} catch (HubRuntimeException e) {
			log.error("Error connecting to database", e);
			setErrorMessage("Error connecting to database: " + e.getMessage());
			// From here on, every failure also tries the SQL-file fallback, because the script
			// already exists.
			createSQLFileIfCreateOnFail();
			return;
		}

		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);
		DatabaseDAO databaseDAO = strategy.getDatabaseDAO();

		// create schema
		try {
			// Without createdb no schema is created, and the script below runs against whatever
			// the connection points to.
			if (createDB) {
				databaseDAO.createSchema(deployName, tablespaceDataFile);
				printlnAndLogInfo("Database for deployment " + deployName
						+ " created." + "");
			}
		} catch (Exception e) {
			log.error("Error creating database", e);
			setErrorMessage("Error creating database: " + e.getMessage());
			createSQLFileIfCreateOnFail();
			return;
		}

		// create user
		try {
			if (createUser) {
				// On Oracle a new user gets the new schema's tablespace only when that schema was
				// created in this run; on MySQL the argument names the deployment database the
				// grant covers, so it is always given.
				String tablespaceName = createDB || !HubExecUtil.DBTYPE_ARG_VAL_ORACLE.equals(HubExecUtil.getDBType(getArgumentMap())) ? deployName : null;
				databaseDAO.createUser(dbUser, dbPassword, tablespaceName,
						tempspaceName);
				printlnAndLogInfo("User " + dbUser + " created.");
			}
		} catch (Exception e) {
			log.error("Error creating user", e);
			setErrorMessage("Error creating user: " + e.getMessage());
			createSQLFileIfCreateOnFail();
			return;
		}
		
		// seed the database
		try {
			// The script always runs through a fresh admin connection factory, even when nothing
			// was created above; try-with-resources closes the connection on both success and
			// failure.
			factory = HubExecUtil.getAdminConnectionFactory(this, true);
			try (Connection conn = factory.getConnection()) {
				HubExecUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
				printlnAndLogInfo("Initial data seeded to database");
			}
		} catch (HubRuntimeException | SQLException | IOException e) {
			log.error("Error creating database", e);
			setErrorMessage("Error creating database " + e.getMessage());
			createSQLFileIfCreateOnFail();
			return;
		}

		// set the admin password if needed
		if (doResetPassword) {
			try {

				// use the normal user to reset the admin password

				factory = HubExecUtil.getConnectionFactory(this);
				strategy = StorageLocator.createJDBCStrategy(factory);

				setAdminPassword(strategy, passwordEncoded, 
						(changePassword ? 1 : 0), appSalt);
				printlnAndLogInfo("Admin password seeded to database");

			} catch (HubRuntimeException e) {
				log.error("Error seeding password", e);
				setErrorMessage("Error seeding password " + e.getMessage());
				createSQLFileIfCreateOnFail();
				return;
			}
		}

		// Success is recorded only when every requested step has completed.
		setSuccess(true);
	}

	/**
	 * Looks up the user named admin and, if found, adds the encoded password, stores the change
	 * flag (1 or 0) and resets the failed-login counter to 0. If no such user exists, the password
	 * is skipped without an error. app_salt is inserted whenever appSalt is non-null, apart from
	 * the password.
	 */
	private void setAdminPassword(JDBCStrategy strategy,
			String passwordEncoded, int changePassword, String appSalt) throws HubStorageException {
		AuthenticationPasswordDAO authPwdDAO = strategy
				.getAuthenticationPasswordDAO();
		UserDAO userDAO = strategy.getUserDAO();
		ConfigPropertyDAO configPropertyDAO = strategy.getConfigPropertyDAO();
		
		if (passwordEncoded != null) {
			//
			// we need to get the user id
			//
			AuthenticationEntity user = userDAO.getUserByName("admin");
			if (user != null) {
				int userId = user.getId();
	
				authPwdDAO.addUserPassword(userId, passwordEncoded);
				userDAO.setChangePassword(userId, changePassword);
				userDAO.setInvalidLogin(userId, 0); // reset the failed login counter
			}
		}
		
		if (appSalt != null) {
			configPropertyDAO.insertStringProperty(
					"app_salt", appSalt, true);
		}
	}

	/**
	 * Every caller runs after exec has built sql, so sql is non-null here. Without an out argument
	 * the file goes in the deployment's default directory; a directory or write failure is only
	 * logged and leaves sqlFileCreated false.
	 */
	private void createSQLFileIfCreateOnFail() {
		if (!createSQLonFail) {
			return;
		}

		if (outputDir == null) {

			outputDir = HubExecUtil.getDefaultDeploymentDir(deployName);
		}

		try {
			// create all the paths we need to use
			Files.createDirectories(Paths.get(outputDir));

		} catch (IOException e) {
			log.error("Could not write sql file. Output directory was not created");
			return;
		}

		outputFileName = Paths.get(outputDir,
				"opahub_create_schema.sql").normalize()
				.toString();

		try (FileWriter w = new FileWriter(outputFileName, false);) {
			String sqlToWrite;
			// On Windows both bare LF and CRLF line ends become CRLF, so "a\nb\r\nc" becomes
			// "a\r\nb\r\nc" and existing CRLF endings are not doubled.
			if (isWindowsOS()) {
				// convert \n to \r\n
				sqlToWrite = sql.replaceAll("\r?\n", "\r\n");
			} else {
				sqlToWrite = sql;
			}
			w.write(sqlToWrite);
			w.flush();
			printlnAndLogInfo("File written to " + outputFileName);
			sqlFileCreated = true;

		} catch (IOException e) {
			log.error("Could not write sql file " + outputFileName, e);
		}
	}

	@Override
	public void printResult() {
		if (isSuccess()) {
			printlnAndLogInfo("Database was successfully created for "
					+ deployName);
			if (generatedPassword) {
				printPassword();
			}
		} else {
			// didn't succeed
			printlnAndLogInfo("Database was not created due to errors");
			if (getErrorMessage() != null) {
				printlnAndLogInfo(getErrorMessage());
			}
			if (sqlFileCreated) {
				printlnAndLogInfo("SQL file has been created at "
						+ outputFileName);
				printlnAndLogInfo("This can be manually executed to create the OPA Hub database");
				if (generatedPassword) {
					printPassword();
				}
			} else {
				printlnAndLogInfo("SQL file was not created");
				if (sqlFileCreateErrorMessage != null) {
					printlnAndLogInfo(sqlFileCreateErrorMessage);
				}
			}
		}
	}

	/**
	 * Writes straight to standard output rather than through printlnAndLogInfo.
	 */
	private void printPassword() {
		System.out.println("Admin password automatically generated. Password is: " + resetPassword);
		System.out.println("You will be asked to change this password when you first log in");
		System.out.println();
	}

	@Override
	public void printActionSummary() {
		String dbType = getArgument("dbtype");

		System.out.println("Action: Create Database");
		System.out.println("Deployment Name: " + deployName);
		System.out.println("Database Type: " + dbType);
		System.out.println("Database url: " + connectionURL);
		System.out.println("Database connection user: " + dbUser);
		if (hasSwitch("createuser")) {
			System.out.println("Database user: will be created");
		}
		if (hasSwitch("createdb")) {
			System.out.println("Database tablespace: "
					+ getArgument("tblspacepath"));
		}

		if (HubExecUtil.isBlank(resetPassword)) {
			System.out.println("OPA Hub Admin user password: will be generated");
		} else {
			System.out.println("OPA Hub Admin user password: specified");
		}
	}
}
