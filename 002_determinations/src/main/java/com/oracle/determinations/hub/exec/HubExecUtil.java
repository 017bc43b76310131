/*
 * Static helpers for the hub command-line installer and admin tools: the constants name command
 * arguments, switches and property keys, and the methods turn parsed arguments into JDBC
 * connection factories, SQL script runs, schema and SOAP URLs and default directories. Arguments
 * enter through setArguments, which fills an argument map and a switch set. Later calls read them
 * back through a HubExecCommand and branch on the dbtype argument, which defaults to mysql when
 * blank. Connection factories build the full JDBC URL from driver, prefix, pattern and properties
 * entries in the command's Properties. The class holds no mutable state.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public final class HubExecUtil {

    public final static String WLST_PROPERTIES_FILE_NAME = "opahub_wlst.properties";
    private static final Logger log = Logger.getLogger(HubExecUtil.class);

    /**
     * Base property keys; the connection builders below read these names with '.mysql' or
     * '.oracle' appended, e.g. jdbc.driver.mysql.
     */
    public final static String JDBC_DRIVER_PROP = "jdbc.driver";
    public final static String JDBC_PREFIX_PROP = "jdbc.url.prefix";
    public final static String JDBC_PATTERN_PROP = "jdbc.url.pattern";
    public final static String JDBC_PROPERTIES_PROP = "jdbc.url.properties";
    
    public final static String DATASOURCE_USER_PROP = "ds.user";
    public final static String DATASOURCE_URL_PROP = "ds.url";
    public final static String DATASOURCE_TNSNAME_PROP = "ds.tnsname";
    public final static String DATASOURCE_DBTYPE_PROP = "ds.dbtype";
    
    public final static String ADMIN_SERVER_PROP = "admin.server";
    public final static String ADMIN_URL_PROP = "admin.url";
    public final static String DOMAIN_DIR_PROP = "domain.dir";
    public final static String WLST_DIR_PROP = "wlst.dir";
    
    public final static String DEPLOYNAME_PROP = "deploy.name";
    public final static String TARGET_PROP = "deploy.target";
    public final static String CURRENT_VERSION_PROP = "opa.current.version";
    public final static String PREVIOUS_VERSION_PROP = "opa.previous.version";
    public final static String OWD_CURRENT_NAME_PROP = "owd.current.name";
    public final static String OWD_PREVIOUS_NAME_PROP = "owd.previous.name";
    public final static String OWD_REDIRECTOR_NAME_PROP = "owd.redirector.name";

    /**
     * Names of name=value arguments as parsed by setArguments, where the name is the text between
     * the leading dash(es) and the first '='.
     */
    public final static String DEPLOYNAME_ARG_NAME = "name";
    public final static String DBTYPE_ARG_NAME = "dbtype";
    public final static String DBTYPE_ARG_VAL_ORACLE = "oracle";
    public final static String DBTYPE_ARG_VAL_MYSQL = "mysql";
    public final static String DBCONN_ARG_NAME = "dbconn";
    public final static String DBUSER_ARG_NAME = "dbuser";
    public final static String DBPASS_ARG_NAME = "dbpass";
    public final static String DBADMINUSER_ARG_NAME = "dbadminuser";
    public final static String DBADMINPASS_ARG_NAME = "dbadminpass";
    public final static String TEMPSPACE_ARG_NAME = "tmpspace";
    public final static String TABLESPACE_PATH_ARG_NAME = "tblspacepath";

    public final static String HUBURL_ARG_NAME = "huburl";
    public final static String HUB_USER_ARG_NAME = "hubuser";
    public final static String HUB_PASS_ARG_NAME = "hubpass";
    public final static String DEPLOYMENT_ARG_NAME = "deployname"; // deployment name on the Hub
    public final static String DEPLOYMENT_ZIP_ARG_NAME = "deployzip";
    public final static String DEPLOYMENT_MESSAGE_ARG_NAME = "message"; // import deployment message
    public final static String DEPLOYMENT_VERSION_ARG_NAME = "version"; // version param for import
    public final static String DEPLOYMENT_COLLECTION = "collection"; // collection param for import

    /**
     * Switches are arguments with no '=', so setArguments stores them in the switch set rather
     * than the argument map.
     */
    public final static String DBCREATE_USER_SWITCH = "createuser";
    public final static String DBCREATE_DATABASE_SWITCH = "createdb";
    public final static String DB_NO_ADMIN_SWITCH = "dbnoadmin";

    public final static String ACTIVATE_IMMEDIATELY_SWITCH = "activate";
    public final static String CONFIRM_CREATE_SWITCH = "confirmCreate";
    public final static String CONFIRM_REPLACE_ACTIVE_SWITCH = "confirmReplaceActive";

    /** Arguments used for the password reset */
    public final static String PASSWORD_RESET_ARG_NAME = "resetpass";
    public final static String PASSWORD_RESET_USER_ARG_NAME = "resetuser";

    public final static String WEBAPP_TEMPLATES_LOC = "templates.dir";

    public final static String WL_ADMIN_ARG_NAME = "wladmin";
    public final static String WL_ADMIN_URL_ARG_NAME = "wladminurl";
    public final static String WLDOMAIN_ARG_NAME = "wldomain";
    public final static String WLST_DIR_ARG_NAME = "wlstdir";
    public final static String TARGET_ARG_NAME = "target";
    public final static String ENCRYPT_KEY_ARG_NAME = "key";
    public final static String OLD_ENCRYPT_KEY_ARG_NAME = "oldkey";
    
    /** Argument for specifying the output dir */
    public final static String OUT_DIR_ARG_NAME = "out";

    /**
     * Input that exitOnArgument treats as a request to leave, compared after trimming and
     * lower-casing.
     */
    public final static String EXIT_PROMPT = "quit";
    
    public final static String NON_SECURE_COOKIE_ARG_NAME = "non-secure-cookie";
    public final static String EXISTING_DATABASE_ARG_NAME = "existing-database";
    public final static String NO_ENCRYPTION_KEY_ARG_NAME = "no-encryption-key";
    public final static String KEEP_DEPLOYED_WEBAPPS_ARG_NAME = "keep-deployed-webapps";
    public final static String CUSTOMER_ARG_NAME = "privatecloud";

    /**
     * Prefix of data source JNDI names; getHubDSJndiName appends the deployment name, so
     * deployment 'hub' gives 'opaHub.ds.hub'.
     */
    private static final String OPA_HUB_DS_PRE = "opaHub.ds.";
    public final static String HUB_JNDI_DS_UNSUB = OPA_HUB_DS_PRE+"opa_1";

    public static final String FORCE_ENCODING_KEY_ARG_NAME = "force-encryption-key";

    public static final String FEATURE_SET_DEMO_ARG_NAME = "demo";

    public final static String GSE_PASSWORD_ARG_NAME = "gsepass";
    public final static String HUB_TOKEN_ARG_NAME = "token";

    /** Prevent instantiation */
    private HubExecUtil() {}


    /**
     * Trims and lower-cases the name, then rejects it unless it matches the character pattern and
     * survives URL path encoding unchanged; e.g. '  My_Hub ' becomes 'my_hub'. Blank or null input
     * throws before any normalisation, and callers pass on the returned value, not the argument.
     */
    public static String normaliseAndCheckDeploymentName(String deployName) throws HubRuntimeException {
        //check that the deployment name just contains valid characters
        log.debug("Checking to see if the  deployment name "+deployName+" is valid");
        if(isBlank(deployName)) {
            throw new HubRuntimeException("deploy name cannot be empty or null");
        }
        String normalisedDeployName = deployName.trim().toLowerCase();
        // Tested after lower-casing, so upper-case letters in the input never reach this pattern.
        if(!normalisedDeployName.matches("^[A-z0-9_]+$")) {
            throw new HubRuntimeException("deploy name can only contain A-z 0-9 or _ (underscore) characters");
        }
        //check to make sure the deployment name doesn't change
        //if it's encoded as a URL
        if (!normalisedDeployName.equals(WebUtil.urlPathEncode(normalisedDeployName))) {
            throw new HubRuntimeException("deploy must be a simple " +
                                          "name which does not change when encoded for a URL");
        }

        return normalisedDeployName;
    }

    public static JDBCConnectionFactory getConnectionFactoryMySQL(Properties execProperties, String connectionURL, String dbUser, String dbPassword, String deployName) {
        // Whitespace-only URLs are rejected here too, before any property lookup.
        if(null == connectionURL || connectionURL.trim().length() < 1) {
            throw new IllegalArgumentException("Connection URL cannot be null");
        }
        String driver = execProperties.getProperty("jdbc.driver.mysql");
        String jdbcPrefix = execProperties.getProperty("jdbc.url.prefix.mysql");
        String jdbcProps = execProperties.getProperty("jdbc.url.properties.mysql");
        String fullConnectionURL;
        if (jdbcPrefix == null) {
            String jdbcPattern = execProperties.getProperty("jdbc.url.pattern.mysql");
            if(null == deployName) {
                fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL);
            } else {
                fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL+'/'+StorageUtil.getMySQLDeploymentDatabase(deployName));
            }
        } else {
            if(null == deployName) {
                fullConnectionURL = jdbcPrefix+connectionURL;
            } else {
                fullConnectionURL = jdbcPrefix+connectionURL + "/"+StorageUtil.getMySQLDeploymentDatabase(deployName);
            }
        }
        if (jdbcProps != null) {
            fullConnectionURL = fullConnectionURL+"?"+jdbcProps;
        }
        log.debug("Connection properties driver='"+driver+"' jdbcPrefix='"+jdbcPrefix+"' fullConnectionURL='"+fullConnectionURL+"'");
        JDBCConnectionFactory connectionFactory = new JDBCConnectionFactory(driver, fullConnectionURL);
        connectionFactory.setUserName(dbUser);
        // A null password leaves the factory's password unset rather than setting null; the user
        // name is set even when null.
        if (dbPassword != null) {
            connectionFactory.setPassword(dbPassword);
        }
        return connectionFactory;
    }

    /**
     * Always fills {0} of jdbc.url.pattern.oracle with connectionURL; there is no prefix or
     * properties branch and no deployment name, so the URL itself decides where the connection
     * goes.
     */
    public static JDBCConnectionFactory getConnectionFactoryOracle(Properties execProperties, String connectionURL, String dbUser, String dbPassword) {
        if(null == connectionURL || connectionURL.trim().length() < 1) {
            throw new IllegalArgumentException("Connection URL cannot be null");
        }
        String driver = execProperties.getProperty("jdbc.driver.oracle");
        String jdbcPattern = execProperties.getProperty("jdbc.url.pattern.oracle");
        String fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL);
        log.debug("Connection properties driver='"+driver+"' jdbcPattern='"+jdbcPattern+"' fullConnectionURL='"+fullConnectionURL+"'");
        JDBCConnectionFactory connectionFactory = new JDBCConnectionFactory(driver, fullConnectionURL);
        connectionFactory.setUserName(dbUser);
        if (dbPassword != null) {
            connectionFactory.setPassword(dbPassword);
        }
        return connectionFactory;
    }

    /**
     * Picks the builder from the dbtype argument, using the ordinary dbuser and dbpass
     * credentials. Only the mysql path validates the deployment name, so a missing name throws
     * there but not for oracle. Example: dbtype 'MySQL' and name 'Hub' connect to the database
     * getMySQLDeploymentDatabase gives for 'hub'.
     */
    public static JDBCConnectionFactory getConnectionFactory(HubExecCommand cmd) throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String connectionURL = cmd.getArgument(DBCONN_ARG_NAME);
        String dbUser = cmd.getArgument(DBUSER_ARG_NAME);
        String dbPassword = cmd.getArgument(DBPASS_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        Properties properties = cmd.getProperties();
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        // Matching is on the lower-cased value; anything else, e.g. 'postgres', throws
        // HubRuntimeException.
        switch(dbType.toLowerCase()) {
            case DBTYPE_ARG_VAL_ORACLE:
                return getConnectionFactoryOracle(properties,connectionURL,dbUser,dbPassword);
            case DBTYPE_ARG_VAL_MYSQL:
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
                return getConnectionFactoryMySQL(properties,connectionURL,dbUser,dbPassword,deployName);
            default:
                throw new HubRuntimeException("Unknown database type: "+dbType);
        }
        
    }

    /**
     * Admin factory without the deployment database, so the mysql URL stops at the host part and
     * the name is not checked.
     */
    public static JDBCConnectionFactory getAdminConnectionFactory(HubExecCommand cmd) throws HubRuntimeException {
        return getAdminConnectionFactory(cmd,false);
    }

    /**
     * Same blank-to-mysql default and lower-casing as the switch statements, returned for callers
     * to branch on themselves.
     */
    public static String getDBType(SettableExecCommand cmd) {
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        return dbType.toLowerCase();
    }
    
    /**
     * Map variant for callers holding the argument map that setArguments filled.
     */
    public static String getDBType(Map<String,String> argMap) {
        String dbType = argMap.get(DBTYPE_ARG_NAME);
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        return dbType.toLowerCase();
    }

    /**
     * Uses dbadminuser and dbadminpass when dbadminuser is non-null, otherwise the normal
     * credentials; only the user decides, so an admin user with no admin password passes null and
     * the password stays unset. withDb decides whether the mysql URL names the deployment
     * database.
     */
    public static JDBCConnectionFactory getAdminConnectionFactory(HubExecCommand cmd, boolean withDb) throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String connectionURL = cmd.getArgument(DBCONN_ARG_NAME);
        String dbUser = cmd.getArgument(DBUSER_ARG_NAME);
        String dbPassword = cmd.getArgument(DBPASS_ARG_NAME);
        String dbAdminUser = cmd.getArgument(DBADMINUSER_ARG_NAME);
        String dbAdminPassword = cmd.getArgument(DBADMINPASS_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        Properties properties = cmd.getProperties();
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch(dbType.toLowerCase()) {
            case DBTYPE_ARG_VAL_ORACLE:
                if (dbAdminUser != null) {
                    return getConnectionFactoryOracle(properties,connectionURL,dbAdminUser,dbAdminPassword);
                } else {
                    return getConnectionFactoryOracle(properties,connectionURL,dbUser,dbPassword);
                }
            case DBTYPE_ARG_VAL_MYSQL:
                // When withDb is false the deployment name is neither validated nor used, so admin
                // work can run before any name is supplied.
                deployName =  withDb ? HubExecUtil.normaliseAndCheckDeploymentName(deployName) : null;
                if (dbAdminUser != null) {
                    return getConnectionFactoryMySQL(properties,connectionURL,dbAdminUser,dbAdminPassword,deployName);
                } else {
                    return getConnectionFactoryMySQL(properties,connectionURL,dbUser,dbPassword,deployName);
                }
            default:
                throw new HubRuntimeException("Unknown database type: "+dbType);
        }
    }

    /**
     * Returns the script helper for the database type, handing the whole command to its
     * constructor; type resolution matches getConnectionFactory.
     */
    public static DBScripts getDBScripts(HubExecCommand cmd) throws HubRuntimeException {
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch(dbType.toLowerCase()) {
            case DBTYPE_ARG_VAL_ORACLE:
                return new OracleDBScript(cmd);
            case DBTYPE_ARG_VAL_MYSQL:
                return new MySQLScript(cmd);
            default:
                throw new HubRuntimeException("Unknown database type: "+dbType);
        }
    }
    
    /**
     * Checks readability first so the error names the absolute path; the stream is closed by
     * try-with-resources. IOExceptions from executeSQLStream, including wrapped statement
     * failures, are rethrown as HubRuntimeException naming the file.
     */
    public static void executeSQLFile(Connection conn, String sqlFilePath) throws SQLException, IOException, HubRuntimeException {
        File sqlFile = new File(sqlFilePath);
        if(!sqlFile.canRead()) {
            throw new HubRuntimeException("Could not read sql file "+sqlFile.getAbsolutePath());
        }
        log.info("Executing sql from file "+sqlFile.getAbsolutePath());
        try(InputStream is = new FileInputStream(sqlFile)) {
            executeSQLStream(conn,is);
        } catch(IOException e) {
            throw new HubRuntimeException("Error reading sql file "+sqlFile.getAbsolutePath(),e);
        }
    }
    
    /**
     * Reads UTF-8 lines, trims them and accumulates non-blank, non-comment lines until one ends
     * with the current delimiter, then runs the buffer minus that delimiter as one statement. The
     * delimiter starts as ';'. Text after the last delimiter is never executed. Statements run in
     * order on the caller's connection, which this method does not commit, roll back or close, and
     * it stops at the first failure.
     */
    public static void executeSQLStream(Connection conn, InputStream stream) throws SQLException, IOException {
        String delim = ";";
        if (stream == null) {
            throw new IOException("Could not read from input stream");
        }
        //read the file
        BufferedReader reader = null;
        try {
            StringBuilder sql = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // trim does not remove a byte-order mark, so it is stripped here or the first
                // line's delimiter and comment checks would fail.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // Example: 'DELIMITER $$' sets the delimiter to '$$'. A bare 'delimiter' is only 9
                // characters, fails this test and is kept as SQL text. A change while statement
                // text is pending throws, since that text would then end on the wrong delimiter.
                if (line.length() > 9 && line.substring(0,9).equalsIgnoreCase("delimiter")) {
                    delim = line.substring(9).trim();
                    log.debug("Delimiter set to '"+delim+"'");
                    if (sql.length() > 0) {
                        throw new IOException("Misuse of delimiter. Should not have any accumulated sql");
                    } else {
                        continue;
                    }
                } else if (line.startsWith("-- delim ")) {
                    //allow delimiters to be specified in comments
                    delim = line.substring(8).trim();
                    System.out.println("Delimiter set to '"+delim+"'");
                    log.debug("Delimiter set to '"+delim+"'");
                }
                // Whole-line '--' comments are dropped; a '--' comment after SQL on the same line
                // stays part of the statement text.
                if(line.length() < 1 || line.startsWith("--")) {
                    log.debug("ignoring line '"+line+"'");
                    continue;
                }
                // Each kept line gets a trailing newline, which is why the cut below removes
                // delim.length()+1 characters.
                sql.append(line).append('\n');
                if(line.endsWith(delim)) {
                    // Example: line 'SELECT 1;' makes the buffer 'SELECT 1;\n' (10 chars); with
                    // ';' the cut keeps 10-1-1 = 8 chars, 'SELECT 1'.
                    String sqlToExecute = sql.substring(0,sql.length()-delim.length()-1);
                    log.debug("Executing sql: "+sqlToExecute);
                    // Each statement gets its own PreparedStatement, closed after execute; a
                    // failure is rethrown as IOException carrying the SQL text.
                    try(PreparedStatement ps = conn.prepareStatement(sqlToExecute)) {
                        ps.execute();
                    } catch(SQLException e) {
                        throw new IOException("Error executing sql from input stream. \nSQL was '"+sqlToExecute+"'. \nMessage was:  "+e.getMessage(),e);
                    }
                    // A fresh buffer starts the next statement and lets a later delimiter line
                    // pass its empty-buffer check.
                    sql = new StringBuilder();
                }
            }
        } finally {
            StreamUtils.close(reader);
        }
    }
    
   /**
    * Reads the memcached property set from configuration storage and passes its enabled flag,
    * server list and key prefix entries to MemcachedProperties, from which StorageLocator builds
    * the DAO.
    */
   public static MemcachedDAO getMemcached(ConfigPropertyDAO propertyDAO) throws HubStorageException {
        Map<String, Property> rawProps = propertyDAO.getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET);
        MemcachedProperties properties = MemcachedProperties.getFromProperties(rawProps.get("memcached_enabled"),
                                                                               rawProps.get("memcached_serverList"),
                                                                               rawProps.get("memcached_keyPrefix"));
        return StorageLocator.createMemcachedDAO(properties);
    }
   
    /**
     * Null, empty and whitespace-only strings all count as blank; this drives the dbtype defaults
     * and name checks throughout.
     */
    public static boolean isBlank(String target) {
        return null == target || target.trim().length() == 0;
    }

    /**
     * Exact, case-sensitive match; null entries are skipped, a null target never matches and an
     * empty array gives false.
     */
    public static boolean isOneOf(String target, String[] allowedValues) {
        for(String allowedValue:allowedValues) {
            if (null != allowedValue && allowedValue.equals(target)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Short-option form, where arguments start with a single '-'.
     */
    public static void setArguments(Map<String,String> argumentMap, Set<String> switchSet, String[] args) {
        setArguments(argumentMap,switchSet,args,false);
    }
    
    /**
     * Parses '-name=value' (or '--name=value' with longOptions) into argumentMap and bare '-name'
     * into switchSet; arguments without the prefix are ignored. The value is everything after the
     * first '=', so '-dbconn=h/x=y' keeps 'h/x=y'. In short mode '--x=1' gives the name '-x'. A
     * name already in the map, even from an earlier call with the same map, throws
     * IllegalArgumentException; repeated switches are harmless since switchSet is a set.
     */
    public static void setArguments(Map<String,String> argumentMap, Set<String> switchSet, String[] args, boolean longOptions) {
        String argStart = longOptions ? "--" : "-";
        int startLength = argStart.length();
        for (String arg : args) {
            if (arg.startsWith(argStart)) {
                if (arg.contains("=")) {
                    String name = arg.substring(startLength,arg.indexOf('='));
                    String value = arg.substring(arg.indexOf('=') + 1);
                    if (log.isDebugEnabled()) {
                        // Only dbpass gets a dedicated masked message; neither branch writes the
                        // value to the log.
                        if (DBPASS_ARG_NAME.equalsIgnoreCase(name)) {
                            log.debug("Setting argument name='"+name+"' value='******' from argument text ******");
                        } else {
                            // values are not logged as they may hold passwords, keys or tokens
                            log.debug("Setting argument name='"+name+"'");
                        }
                    }
                    // Only a matching pair at both ends is removed, and only one layer: "''x''"
                    // becomes "'x'".
                    if ((value.startsWith("'") && value.endsWith("'")) ||
                        (value.startsWith("\"") && value.endsWith("\""))) {
                        //strip quotes off 
                        value = value.substring(1,value.length()-1);
                    }
                    if (argumentMap.containsKey(name)) {
                        throw new IllegalArgumentException("Duplicate argument "+name);
                    }
                    argumentMap.put(name,value);
                } else {
                    String name = arg.substring(startLength);
                    log.debug("Setting switch name='"+name+"'");
                    switchSet.add(name);
                }
            }
            
        }
        
    }
    
    /**
     * Fills the four Weblogic location arguments from WeblogicEnv defaults for the given OS,
     * keeping any value already supplied; only null counts as missing, so a supplied empty value
     * is kept.
     */
    public static void setNoUIDefaults(boolean windowsOS, HashMap<String,String> argumentMap, HashSet<String> switchSet) {
        WeblogicEnv weblogic = new WeblogicEnv(windowsOS);
        if (argumentMap.get(WLDOMAIN_ARG_NAME) == null) {
            argumentMap.put(WLDOMAIN_ARG_NAME, weblogic.getDefaultWeblogicDomain());
        }
        if (argumentMap.get(WLST_DIR_ARG_NAME) == null) {
            argumentMap.put(WLST_DIR_ARG_NAME, weblogic.getDefaultWeblogicWLSTDir());
        }
        if (argumentMap.get(WL_ADMIN_ARG_NAME) == null) {
            argumentMap.put(WL_ADMIN_ARG_NAME, weblogic.getDefaultAdminServer());
        }
        if (argumentMap.get(WL_ADMIN_URL_ARG_NAME) == null) {
            argumentMap.put(WL_ADMIN_URL_ARG_NAME, weblogic.getDefaultAdminServerURL());
        }
    }

    /**
     * Ends the JVM with status 0 for 'quit' in any case with surrounding spaces, e.g. ' QUIT ';
     * null or other input returns normally.
     */
    public static void exitOnArgument(String arg) {
        if (arg != null && EXIT_PROMPT.equals(arg.trim().toLowerCase())) {
            System.out.println("Exiting installer...");
            System.exit(0);
        }
    }

    /**
     * Resolves against the working directory's parent: run from /opt/hub/bin with name 'hub' it
     * gives /opt/hub/bin/../deploy/hub, since getAbsolutePath leaves '..' in place.
     */
    public static String getDefaultDeploymentDir(String deployName) {
        if (isBlank(deployName)) {
            throw new IllegalArgumentException("Deployment name must be provided");
        }
        return new File(System.getProperty("user.dir")+"/../deploy/"+deployName).getAbsolutePath();
    }
    /**
     * Same working-directory rule as the deployment directory, ending in ../templates.
     */
    public static String getDefaultTemplatesDir() {
        return new File(System.getProperty("user.dir")+"/../templates").getAbsolutePath();
    }
    
    /**
     * Null input returns false instead of throwing, and only the first two dot-separated parts are
     * examined; '1' alone fails because it has no minor part.
     */
    public static boolean validateJavaVersion(String version) {
        try {
            if (version == null) {
                return false;
            }
            String[] versions = version.split("\\.");
            // Accepts 1.x versions with x at least 7 ("1.8.0_181" passes, "1.6.0" fails) and
            // versions 9 and later, which drop the "1." prefix ("11.0.2", "17").
            int major = Integer.parseInt(versions[0]);
            return major >= 9 || (major == 1 && versions.length > 1 && Integer.parseInt(versions[1]) >= 7);
        } catch (NumberFormatException e) {
            log.error("Could not parse java version "+version,e);
            return false;
        }
    }
    
    /**
     * Appends '/<deployment database>' to the URL; unlike the connection builders it does not
     * normalise or check the name first.
     */
    public static String getMySQLSchemaURL(String dbUrl, String deployName) {
        return dbUrl+'/'+StorageUtil.getMySQLDeploymentDatabase(deployName);
    }
    
    /**
     * The oracle type returns the dbconn argument unchanged; mysql appends the deployment database
     * using the raw name argument, with the same blank-to-mysql default as elsewhere.
     */
    public static String getSchemaURL(HubExecCommand cmd) throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String dbUrl = cmd.getArgument(DBCONN_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        if (HubExecUtil.isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch(dbType.toLowerCase()) {
            case DBTYPE_ARG_VAL_ORACLE:
                return dbUrl;
            case DBTYPE_ARG_VAL_MYSQL:
                return getMySQLSchemaURL(dbUrl,deployName);
            default:
                throw new HubRuntimeException("Unknown database type: "+dbType);
        }        
    }
    
    /**
     * Case-sensitive substring test on the os.name system property.
     */
    public static boolean isWindowsOS () {
        String os = System.getProperty("os.name");
        return os.contains("Windows");
    }
    
    /**
     * Deletes matching files directly inside outDirPath, not in subdirectories; a file that cannot
     * be deleted is logged and the remaining ones are still attempted.
     */
    public static void deleteWebapps(final String deployName, String outDirPath) {
        if (deployName == null) {
            throw new IllegalArgumentException("deployName cannot be null");
        } 
        if (outDirPath == null) {
            throw new IllegalArgumentException("outDir cannot be null");
        }
        File outDir = new File(outDirPath);
        FilenameFilter webAppFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // The web applications are named "<deployName>-<app>.war" and deployment names
                // cannot hold '-', so deployment "hub" leaves "hub2-opa-hub.war" alone. The suffix
                // test has no dot, so any name ending in "war" matches.
                return name.startsWith(deployName + "-") && name.endsWith("war");
            }
        };
        // listFiles returns null when outDirPath is not a readable directory, and then nothing
        // is deleted.
        File[] webApps = outDir.listFiles(webAppFilter);
        if (webApps == null) {
            log.warn("Could not list web applications in "+outDir.getAbsolutePath());
            return;
        }
        for(File toDelete:webApps) {
            if (!toDelete.delete()) {
                log.warn("Error deleting web application "+toDelete.getAbsolutePath());
            }
        }
    }
    
    /**
     * Blank or null keys pass without a check; otherwise the trimmed length must be at least 8, so
     * '  abc1234 ' with 7 non-space characters fails.
     */
    public static void validateEncryptionKey(String value) throws Exception {
      if (!isBlank(value) && value.trim().length() < 8) {
          throw new Exception("Encryption key must be at least 8 characters");
      }
    }
    
    /**
     * Blank names throw instead of producing the bare prefix as a JNDI name.
     */
    public static String getHubDSJndiName(String deployName) {
        if (isBlank(deployName)) {
            throw new IllegalArgumentException("Cannot get Datasource name for blank or null deployment name");
        }
        return OPA_HUB_DS_PRE+deployName;
    }
    
    public static String getHubSoapURL(String hubUrl) {
        String[] suffixes = {"/opa-hub","/web-determinations/","/determinations-server/"};
        if (hubUrl == null) {
            return null;
        }
        String newUrl = hubUrl.replace('\\', '/'); //mop up windows path separators
        for(int i = 0 ; i < suffixes.length ; i++) {
            int pos = newUrl.indexOf(suffixes[i]);
            if (pos >= 0) {
                newUrl = newUrl.substring(0,pos); 
            }
        }
        // 'opa-hub' is appended before the protocol check, which therefore sees the rebuilt URL; a
        // URL already carrying '://' keeps its own scheme.
        newUrl = urlAppend(newUrl,"opa-hub");
        if (!newUrl.contains("://")) {
            //no protocol
            newUrl = "https://"+newUrl;
        }
        newUrl = urlAppend(newUrl,"soap");
        return newUrl;
        
    }
    
    
    /**
     * Case-insensitive test for a 'jdbc:' scheme; null gives false.
     */
    public boolean hasJDBCPrefix(String dbUrl) {
        return dbUrl != null && dbUrl.toLowerCase().startsWith("jdbc:");
    }    
    
    
    /**
     * Joins with one '/' unless url already ends in '/': 'a' + 'b' and 'a/' + 'b' both give 'a/b'.
     * A leading slash on value is not removed.
     */
    private static String urlAppend(String url, String value) {
        return url.endsWith("/") ? url+value : url+'/'+value;
    }

}
