/*
 * Keeps one shared SQLite JDBC connection to an encrypted local database file and manages the
 * file's lifecycle. getConnection opens the connection lazily: it loads the driver, opens the file
 * with a key held by GeneratedPassword, runs the schema script, and checks the version stored in
 * the config table. On a version mismatch it saves object-access records to a text file, deletes
 * and recreates the database, and then loads those records back. getProperty and setProperty work
 * through the same static connection, so getConnection must have run first. The public static
 * clear, reset and remove methods create a throwaway instance to run the instance-level delete
 * helpers, then close the connection and call getConnection to reopen it.
 */
package oracle.apps.mobile.persistence.offline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;
import oracle.apps.mobile.persistence.KeywordsLoad;
import oracle.apps.mobile.persistence.offline.cache.CacheException;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * All state lives in static fields. Instances are created only to run the private clear and remove
 * helpers, and those act on the shared static connection.
 */
public class DBConnectionFactory {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DBConnectionFactory.class);

    /**
	 * Static variable <b><code>connection</code></b>
	 */
    private static Connection connection = null;

    /**
	 * Static variable <b><code>driverLoaded</code></b>
	 */
    private static boolean driverLoaded = false;

    /**
     * Monitor for the double-checked open in getConnection. The synchronized static methods lock
     * the class object instead, so this lock and theirs do not exclude each other.
     */
    private static final String hasConnectionLock = "connectionLock";

    /**
	 * Returns the database connection.
	 * @throws Exception
	 * @return current database connection to SQLite 
	 */
    public static Connection getConnection() throws Exception {

        // First, check if the connection is null or it has been disconnected.
        if (connection == null || connection.isClosed()) {
            // Next we'll lock the connection synchronisation in order to prevent 
            // other threads from holding the connection while we're going through it..
            synchronized (hasConnectionLock) {
                // Finally, check if the connection is still null or it has been disconnected again.
                // If this is the case then load the driver and initialize the DB connection.
                if (connection == null || connection.isClosed()) {
                    // loadDriver runs at most one successful Class.forName. If the driver class is
                    // missing, its RuntimeException passes straight out of getConnection, because
                    // only SQLException is caught below.
                    loadDriver();

                    try {
                        // Assigns the static connection field. getProperty depends on that field,
                        // so this call has to come before the version reads.
                        initializeConnection();

                        // now check the config table and see if we need to upgrade
                        String version = getProperty(APPLICATION_VERSION_KEY);
                        // The access version only decides whether the access records are exported
                        // before a rebuild. It plays no part in deciding whether a rebuild
                        // happens.
                        String accessVersion = getProperty(USER_ACCESS_VERSION_KEY);

                        // A missing "version" row means the config table was never stamped, such
                        // as on a brand new file. Both keys are then written with the current
                        // values and nothing is rebuilt.
                        if (version == null) {
                            // new install
                            setProperty(APPLICATION_VERSION_KEY, APPLICATION_VERSION_VALUE);
                            if (accessVersion == null) {
                                setProperty(USER_ACCESS_VERSION_KEY, USER_ACCESS_VERSION_VALUE);
                            }
                        } else if (!APPLICATION_VERSION_VALUE.equalsIgnoreCase(version)) {
                            // check if user access information needs to exported
                            boolean isExportDone = false;
                            // An export is attempted only when the stored access version equals
                            // the current one. For example, a stored version "24" with access "1"
                            // exports, while access "0" skips the export. isExportDone is true
                            // only when a new store file was actually written.
                            if (USER_ACCESS_VERSION_VALUE.equalsIgnoreCase(accessVersion)) {
                                isExportDone = _exportUserAccessInformation();
                            }

                            // upgrade needed, delete the local db first
                            if (connection != null)
                                connection.close();
                            // The connection is closed before _deleteDatabase removes the file.
                            // The stored key in GeneratedPassword is not cleared, so the recreated
                            // file is opened with the same key.
                            connection = null;
                            // Besides the file, this clears OfflineCache resources when the file
                            // existed.
                            _deleteDatabase();
                            // The file is created again, so the schema is applied from scratch and
                            // the keyword load runs, because isDBNewlyCreated is true.
                            initializeConnection();
                            if (isExportDone) {
                                // import the data back now
                                importUserAccessInformation();
                            }
                            // The config table is read again after the import. Any key still
                            // missing is then stamped with the current value, so the next open
                            // takes the fast path.
                            version = getProperty(APPLICATION_VERSION_KEY);
                            accessVersion = getProperty(USER_ACCESS_VERSION_KEY);
                            if (version == null) {
                                setProperty(APPLICATION_VERSION_KEY, APPLICATION_VERSION_VALUE);
                            }
                            if (accessVersion == null) {
                                setProperty(USER_ACCESS_VERSION_KEY, USER_ACCESS_VERSION_VALUE);
                            }
                        }

                    } catch (SQLException ex) {
                    }
                }
            }
        }

        // A SQLException thrown inside the setup block is caught without being rethrown. The
        // caller then receives whatever the field holds at that point, which may be null or a
        // closed connection.
        return connection;
    }

    /**
	 * Initialize the database connection and create the necessary tables.
	 * @throws Exception
	 */
    private static void initializeConnection() throws Exception {
        // Only SQLException is caught here. Other failures, such as a null key array reaching new
        // String, propagate to getConnection.
        try {
            // if the DB is not present, create a local database
            boolean isDBNewlyCreated = _createDatabaseInstance();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("DATABASE_CONNECTION: "+DATABASE_CONNECTION);
            }
            // The key is stored under the alias "CG_DB_KEY" and outlives the database file. A
            // reset or rebuild therefore reuses it.
            char[] encryptionKeyArr = GeneratedPassword.getPassword("CG_DB_KEY");
            if (encryptionKeyArr == null) {
                System.out.println("encryptionKey is null, possibly first app install. Generating new key.");
                // The first time a key is stored, a newly created file gets a random 64-character
                // key. A file that already existed without a stored key gets the fixed
                // DBConstants.KEY instead.
                GeneratedPassword.setPassword("CG_DB_KEY", isDBNewlyCreated ? _generateKey() : DBConstants.KEY);
                encryptionKeyArr = GeneratedPassword.getPassword("CG_DB_KEY");
            }
            String encryptionKey = new String(encryptionKeyArr);
            // The user is null and the key is passed as the password argument. The same key string
            // is then handed to encryptDatabase.
            connection = DriverManager.getConnection(DATABASE_CONNECTION, null, encryptionKey);
            connection.setAutoCommit(true);
            AdfmfJavaUtilities.encryptDatabase(connection, encryptionKey);
            
            // Every statement in the script uses IF NOT EXISTS. Running it on an existing file
            // only adds missing tables and indexes and leaves rows untouched. try-with-resources
            // closes the statement.
            try (Statement statement = connection.createStatement()) {
                // The timeout is in seconds, so the script may run for up to 30 seconds.
                statement.setQueryTimeout(30);
                statement.executeUpdate(DATABASE_SCHEMA);
            }
            // Load the keywords if the database is newly created.
            if(isDBNewlyCreated)
            {
                            // The returned instance is discarded, so only the act of creating it
                            // matters here. This happens only for a file created by this open.
                            KeywordsLoad.getInstance();
            }
        } catch (SQLException e) {
        }

    }

    /**
     * Builds a 32-byte random key with SecureRandom.
     */
    private static String _generateKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte into 0 to 255 before formatting. For example,
            // byte -1 becomes 255 and prints "ff", and byte 10 prints "0a". This gives exactly two
            // lowercase hex digits per byte, 64 characters in total.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Returns the file length in bytes, but only while an open connection exists. It returns 0
     * when there is no connection, when it is closed, or on any exception.
     */
    public static long getDBSize() {
        try {
            if (connection == null || connection.isClosed())
                return 0;
            File file = new File(DATABASE_FILE);
            return file.length();
        } catch (Exception ex) {
            return 0;
        }
    }
    /**
	 * Static variable <b><code>DATABASE_NAME</code></b>
	 */
    private static String DATABASE_NAME = "Mobile.db";
    /**
	 * Static variable <b><code>DATABASE_FILE</code></b>
	 */
    private static String DATABASE_FILE =AdfmfJavaUtilities.getDirectoryPathRoot(1) +"/" +  DATABASE_NAME;
    /**
	 * Static variable <b><code>DATABASE_CONNECTION</code></b>
	 */
    private static String DATABASE_CONNECTION = "jdbc:sqlite:" + DATABASE_FILE;
    /**
	 * Static variable <b><code>DATABASE_SCHEMA</code></b>
	 */
    private static final String DATABASE_SCHEMA =
        "CREATE TABLE IF NOT EXISTS config (\n" + "  key VARCHAR( 50 ) PRIMARY KEY,\n" +
        "  value VARCHAR( 400 ),\n" + "  timestamp DATETIME\n" + ");\n" +
        "CREATE TABLE IF NOT EXISTS url (\n" + "  url_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
        "  url VARCHAR( 1024 ) NOT NULL,\n" + "  timestamp DATETIME, \n" +
        "  has_more INTEGER DEFAULT (0)\n" + ");\n" +
        "CREATE INDEX IF NOT EXISTS url_key ON url (\n" + "  url );\n" +
        "CREATE TABLE IF NOT EXISTS record (\n" + "  url_id INTEGER NOT NULL,\n" +
        "  seq_no INTEGER NOT NULL,\n" + "  obj_type INTEGER NOT NULL,\n" +
        "  pri_key VARCHAR( 100 ) NOT NULL\n" + ");" + 
        "CREATE TABLE IF NOT EXISTS object (\n" + "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
        "  pri_key VARCHAR( 100 ) NOT NULL,\n" +
        "  timestamp DATETIME,\n" + "  data CLOB,\n" + "  etag INTEGER NOT NULL,\n" + "  is_deleted VARCHAR ( 1 ) DEFAULT n,\n" +
        "  has_canonical VARCHAR ( 1 ),\n" + "  transient_data CLOB,\n" + "  obj_id INTEGER PRIMARY KEY AUTOINCREMENT\n" + ");" +
        "CREATE TABLE IF NOT EXISTS object_access (\n" + "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
        "  pri_key VARCHAR( 100 ) NOT NULL,\n" +
        "  count INTEGER DEFAULT (0), \n" +
        "  last_accessed DATETIME,\n" + "  is_favourite VARCHAR ( 1 ) DEFAULT n ,\n" +
        "  CONSTRAINT obj_pri_key PRIMARY KEY (obj_type,pri_key)\n" + ");" + 
        "CREATE TABLE IF NOT EXISTS display_object (\n" + "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
        "  pri_key VARCHAR( 100 ) NOT NULL,\n" +
        "  primary_field VARCHAR( 100 ), \n" +
        "  primary_prefix_field VARCHAR( 100 ), \n" +
        "  primary_suffix_field VARCHAR( 100 ), \n" +
        "  primary_display_type VARCHAR( 100 ), \n" +
        "  secondary_field VARCHAR( 100 ), \n" +
        "  secondary_prefix_field VARCHAR( 100 ), \n" +
        "  secondary_suffix_field VARCHAR( 100 ), \n" + 
        "  secondary_display_type VARCHAR( 100 ), \n" +
        "  tertiary_field VARCHAR( 100 ), \n" +
        "  tertiary_prefix_field VARCHAR( 100 ), \n" +
        "  tertiary_suffix_field VARCHAR( 100 ), \n" +
        "  tertiary_display_type VARCHAR( 100 ), \n" +
        "  obj_id INTEGER, \n" +
        "  CONSTRAINT obj_pri_key PRIMARY KEY (obj_type,pri_key)\n" + ");" +
        "CREATE UNIQUE INDEX IF NOT EXISTS obj_key ON object (\n" + "  obj_type, pri_key);" +
        "CREATE TABLE IF NOT EXISTS list_of_values (\n" + "  url_id INTEGER NOT NULL PRIMARY KEY,\n" +
        "  timestamp DATETIME,\n" + "  data CLOB\n" + ");" +
        "CREATE INDEX IF NOT EXISTS url_key ON list_of_values (\n" + "  url_id );" +
        "CREATE TABLE IF NOT EXISTS many_to_many_rel (\n" + "  url_id INTEGER NOT NULL PRIMARY KEY,\n" +
        "  timestamp DATETIME,\n" + "  data CLOB\n" + ");" +
        "CREATE INDEX IF NOT EXISTS url_key ON many_to_many_rel (\n" + "  url_id );" +
        "CREATE TABLE IF NOT EXISTS attachment (\n" + "  url_id INTEGER NOT NULL PRIMARY KEY,\n" +
        "  timestamp DATETIME,\n" + "  document_id VARCHAR( 50 ) NOT NULL,\n" + "  file_path VARCHAR( 500 )\n" + ");" +
        "CREATE INDEX IF NOT EXISTS url_key ON attachment (\n" + "  url_id );\n" +
        "CREATE TABLE IF NOT EXISTS preferences (\n" + "  key VARCHAR( 50 ) NOT NULL PRIMARY KEY,\n" +
        "  value VARCHAR( 20000 )\n" + ");" + 
        "CREATE TABLE IF NOT EXISTS document (\n" + "  document_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "  timestamp DATETIME,\n" + "  document_name VARCHAR( 100 ) NOT NULL,\n" + "  file_path VARCHAR( 500 )\n" + ");" +
        "CREATE INDEX IF NOT EXISTS document_key ON document (\n" + "  document_name );" +
        "CREATE TABLE IF NOT EXISTS pending_transaction_q (\n" + "  seq_no INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "  obj_id INTEGER NOT NULL,\n" + "  timestamp DATETIME,\n" + "  modified_data CLOB,\n" + "  local_data CLOB,\n" +
        "  type VARCHAR( 1 ) NOT NULL,\n" +
        "  transaction_status VARCHAR ( 20 ) DEFAULT pending,\n" + "  try_count INTEGER DEFAULT 0,\n" +
        "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
        "  pri_key VARCHAR( 100 ) NOT NULL,\n" +
        "  shaped_type_name VARCHAR( 50 ) NOT NULL,\n" + 
        "  exception VARCHAR( 200 )\n" + ");" +
        "CREATE INDEX IF NOT EXISTS obj_id ON pending_transaction_q (\n" + "  obj_id );" +
        "CREATE TABLE IF NOT EXISTS transaction_group (\n" + "  group_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "  timestamp DATETIME,\n" + "  group_status VARCHAR( 100 ) NOT NULL DEFAULT open\n" + ");" +
        "CREATE INDEX IF NOT EXISTS group_id ON transaction_group (\n" + "  group_id );" +
        "CREATE TABLE IF NOT EXISTS locations (\n" +
        " obj_type VARCHAR( 50 ) NOT NULL,\n" +
        " pri_key VARCHAR( 100 ) NOT NULL,\n" +
        " latitude REAL, \n" +
        " longitude REAL, \n" +
        " count INTEGER DEFAULT (1), \n" +
        " last_accessed DATETIME, \n" +
        " CONSTRAINT geo_key PRIMARY KEY (obj_type,pri_key,latitude,longitude)\n" + ");" +
        "CREATE TABLE IF NOT EXISTS local_key_map (\n" + "  local_key VARCHAR( 50 ) PRIMARY KEY,\n" +
        "  remote_key VARCHAR( 50 ),\n" +
        "  timestamp DATETIME\n" + ");" +    
        "CREATE TABLE IF NOT EXISTS deleted_records (\n" + "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
            "  pri_key VARCHAR( 100 ) NOT NULL,\n" + 
            "  timestamp DATETIME\n" + ");" +
            "CREATE INDEX IF NOT EXISTS obj_pri_key ON deleted_records(\n" + "  obj_type, pri_key);" +
        "CREATE TABLE IF NOT EXISTS cache_key_map (\n" + "  cache_key VARCHAR( 50 ) PRIMARY KEY,\n" +
        "  value VARCHAR( 50 ),\n" +
        "  timestamp DATETIME\n" + ");" +
        "CREATE TABLE IF NOT EXISTS keywords_store (\n" + "  field_value VARCHAR( 100 ) NOT NULL,\n" +
                   "  field_type VARCHAR( 50 ) NOT NULL,\n" + 
                   "  count INTEGER DEFAULT (0), \n" +
                   "  CONSTRAINT keyword_pri_key PRIMARY KEY (field_value,field_type)\n" + ");" +
        "CREATE TABLE IF NOT EXISTS pending_notification_q (\n" + "  seq_no INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
        "  timestamp DATETIME,\n" + "  obj_type VARCHAR( 50 ) NOT NULL,\n" +
    "  pri_key VARCHAR( 100 ) NOT NULL,\n" +
    "  message VARCHAR( 250 ) NOT NULL\n" + ");\n";
    
    /**
     * Key of the config row whose value is compared with APPLICATION_VERSION_VALUE on every fresh
     * open.
     */
    private static String APPLICATION_VERSION_KEY = "version";
    /**
     * The comparison uses equalsIgnoreCase and tests only for a difference. Any other stored
     * value, older or newer, triggers the delete-and-rebuild path in getConnection.
     */
    private static String APPLICATION_VERSION_VALUE = "25";
    private static String USER_ACCESS_VERSION_KEY = "access_version";
    /**
     * The export before a rebuild happens only when the stored "access_version" equals this value.
     */
    private static String USER_ACCESS_VERSION_VALUE = "1";
    
    /**
	 * Creates the database file if it is not present yet.
	 * @return true if the file was newly created
	 */
    private static boolean _createDatabaseInstance() {
        // Returns true only when the file was absent and createNewFile did not throw. An existing
        // file, or an IO failure, returns false.
        try {
            File file = new File(DATABASE_FILE);
            // An existing file counts as not new. It then receives the fixed key if none is
            // stored, and the keyword load is skipped.
            if (file.exists()) {
                return false;
            }
            file.createNewFile();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }
    
    /**
	 * <p>Deletes the current database file if it exists.</p>
	 */
    private static void _deleteDatabase() {
        // The boolean result of delete is ignored. OfflineCache.cleanup runs only when the file
        // existed before the call, and any exception here is dropped.
        try {
            File file = new File(DATABASE_FILE);
            if (file != null && file.exists()) {
                file.delete();
                // clean up resources used by Offline Cache too 
                OfflineCache.cleanup();
            }
        } catch (Exception e) {
        }
    }

    /**
	 * <p>Reads a property value from the config table.</p>
	 * @param key
	 * @return the stored value, or null if there is none
	 */
    public static String getProperty(String key) {
        // Precondition: the static connection is open. A null connection raises a
        // NullPointerException, which is not wrapped, while a SQLException becomes a
        // CacheException that names the key.
        try {
            String value = null;
            PreparedStatement stmt =
                connection.prepareStatement("SELECT value\n  FROM config\n WHERE key = ?");
            stmt.setQueryTimeout(30);
            stmt.setString(1, key);
            ResultSet results = stmt.executeQuery();
            // Only the first matching row is read, since key is the primary key. No row, or a
            // stored SQL NULL, both give null.
            if (results.next()) {
                value = results.getString(1);
            }
            results.close();
            return value;
        } catch (SQLException e) { throw new CacheException("Get property failed: " + key, e); } }

    /**
	 * Writes a property (key, value) pair to the config table; a null value removes the key.
	 * @param key
	 * @param value
	 */
    public static void setProperty(String key, String value) {
        // A null value deletes the key. Any other value uses update-then-insert, so the table
        // never holds two rows for one key.
        PreparedStatement stmt = null;
        try {
            if (value == null) {
                stmt = connection.prepareStatement("DELETE FROM config WHERE key = ?");
                stmt.setString(1, key);
                stmt.execute();
            } else {
                stmt = connection.prepareStatement("UPDATE config\n   SET value = ?\n WHERE key = ?");
                stmt.setQueryTimeout(30);
                stmt.setString(1, value);
                stmt.setString(2, key);
                stmt.execute();
                // Zero updated rows means the key is absent, so an insert follows. For example,
                // setProperty("version", "25") on an empty config table updates 0 rows and then
                // inserts ("version", "25", now). An update that does match leaves the row's
                // original timestamp unchanged.
                if (stmt.getUpdateCount() == 0) {
                    stmt = connection.prepareStatement("INSERT INTO config ( key, value, timestamp )\n VALUES ( ?, ?, ? )");
                    stmt.setQueryTimeout(30);
                    stmt.setString(1, key);
                    stmt.setString(2, value);
                    // Stores epoch milliseconds from _getTimeStamp in the DATETIME column.
                    stmt.setLong(3, _getTimeStamp());
                    stmt.execute();
                }
            }

        } catch (SQLException e) {
            throw new CacheException("Set property failed: " + key, e);
        }
    }

    private static long _getTimeStamp() {
        return new Date().getTime();
    }

    /**
	 * Removes all the rows from the cache tables and the index tables of the local database.
	 */
    public void clear() {
        // Empties the ten cache tables listed below. The other nine schema tables are not touched:
        // config, preferences, document, transaction_group, local_key_map, deleted_records,
        // cache_key_map, keywords_store and pending_notification_q. Does nothing if the connection
        // is null.
        try {
            if (connection != null) {
                connection.prepareStatement("DELETE FROM url;").execute();
                connection.prepareStatement("DELETE FROM record;").execute();
                connection.prepareStatement("DELETE FROM object;").execute();
                connection.prepareStatement("DELETE FROM display_object;").execute();
                connection.prepareStatement("DELETE FROM list_of_values;").execute();
                connection.prepareStatement("DELETE FROM locations;").execute();
                connection.prepareStatement("DELETE FROM object_access;").execute();
                connection.prepareStatement("DELETE FROM pending_transaction_q;").execute();
                connection.prepareStatement("DELETE FROM attachment;").execute();
                connection.prepareStatement("DELETE FROM many_to_many_rel;").execute();

                // The "_indices" tables are not part of DATABASE_SCHEMA. They are found at run
                // time through sqlite_master and emptied, not dropped.
                ArrayList<String> listOfTables = _getListOfTables(connection);
                for (String tableName : listOfTables) {
                    if (tableName != null && tableName.endsWith("_indices")) {
                        connection.prepareStatement("DELETE FROM " + tableName + ";").execute();
                    }
                }
            }
        } catch (SQLException e) { throw new CacheException("Clear failed", e); }
    }


    /**
	 * Deletes the rows from all of the tables with the exception of the types
	 * 
	 */
    private void clearExceptForDeferredTypes(ArrayList<String> deferredTypes) {
        // url, record, attachment, many_to_many_rel, list_of_values and pending_transaction_q are
        // always emptied. The object, object_access, locations and display_object tables keep only
        // the rows whose obj_type is in deferredTypes.
        try {
            if (connection != null) {
                connection.prepareStatement("DELETE FROM url;").execute();
                connection.prepareStatement("DELETE FROM record;").execute();
                connection.prepareStatement("DELETE FROM attachment;").execute();
                connection.prepareStatement("DELETE FROM many_to_many_rel;").execute();
                if (deferredTypes != null && deferredTypes.size() > 0) {

                    boolean valueAdded = false;
                    // Builds a quoted SQL list. For example, ["Order", "Invoice"] becomes
                    // "('Order','Invoice')". The valueAdded flag puts a comma before every item
                    // except the first.
                    String deferredTypesSet = "(";

                    for (String deferredType : deferredTypes) {
                        if (valueAdded) {
                            deferredTypesSet += ",";
                        }
                        deferredTypesSet += "'" + deferredType + "'";
                        valueAdded = true;

                    }
                    deferredTypesSet += ")";
                    String statement = "DELETE FROM object WHERE obj_type NOT IN " + deferredTypesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM object_access WHERE obj_type NOT IN " + deferredTypesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM locations WHERE obj_type NOT IN " + deferredTypesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM display_object WHERE obj_type NOT IN " + deferredTypesSet;
                    connection.prepareStatement(statement).execute();
                } else {
                    // With a null or empty list nothing is kept, and this branch alone also
                    // empties cache_key_map.
                    String statement = "DELETE FROM object";
                    connection.prepareStatement(statement).execute();

                    statement = "DELETE FROM object_access";
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM locations";
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM display_object";
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM cache_key_map";
                    connection.prepareStatement(statement).execute();


                }

                connection.prepareStatement("DELETE FROM list_of_values;").execute();
                connection.prepareStatement("DELETE FROM pending_transaction_q;").execute();
                ArrayList<String> listOfTables = _getListOfTables(connection);
                for (String tableName : listOfTables) {
                    // An index table is emptied when its name minus the 8-character "_indices"
                    // suffix is not in the list. For example, "Order_indices" gives "Order", which
                    // is kept if "Order" is listed. With a null list the null check fails, so no
                    // index table is emptied, while an empty list empties all of them.
                    if (tableName != null && tableName.endsWith("_indices") &&
                        (deferredTypes != null && !deferredTypes.contains(tableName.substring(0,
                                                                                              tableName.length() -
                                                                                              "_indices".length())))) {
                        connection.prepareStatement("DELETE FROM " + tableName + ";").execute();
                    }
                }
            }
        } catch (SQLException e) { throw new CacheException("Clear failed", e); }
    }


    /**
	 * Deletes the rows for each of the types from the object tables and
	 * their index tables.
	 * @param types An array list of Strings
	 */
    private void clearForTypes(ArrayList<String> types) {


        // Removes rows only for the listed types, from the four object tables and from each
        // existing "<type>_indices" table. The url, record and queue tables are untouched.
        try {
            if (connection != null) {

                if (types != null && types.size() > 0) {

                    boolean valueAdded = false;
                    String typesSet = "(";

                    for (String type : types) {
                        if (valueAdded) {
                            typesSet += ",";
                        }
                        typesSet += "'" + type + "'";
                        valueAdded = true;

                    }
                    typesSet += ")";
                    String statement = "DELETE FROM object WHERE obj_type IN " + typesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM object_access WHERE obj_type IN " + typesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM locations WHERE obj_type IN " + typesSet;
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM display_object WHERE obj_type IN " + typesSet;
                    connection.prepareStatement(statement).execute();

                }

                ArrayList<String> listOfTables = _getListOfTables(connection);
                // Precondition: types is non-null, because this loop runs outside the null and
                // size check above.
                for (String resourceName : types) {

                    String indexTableName = resourceName + "_indices";

                    if (listOfTables != null) {
                        // The match is an exact, case-sensitive comparison against the names in
                        // sqlite_master. Index tables that do not exist are skipped.
                        if (listOfTables.contains(indexTableName)) {
                            connection.prepareStatement("DELETE FROM " + indexTableName + ";").execute();
                        }
                    }
                }
            }
        } catch (SQLException e) { throw new CacheException("Clear failed", e); }
    }


    /**
	 * Returns the names of all tables in the local database.
     * 
     * @param connection
	 * @return list of table names
	 */
    private ArrayList<String> _getListOfTables(Connection connection) {

        // On any failure this logs a warning and returns whatever was collected so far, possibly
        // an empty list. Callers then skip or partially process the "_indices" tables.
        ArrayList<String> listOfTables = new ArrayList<String>();

        try (PreparedStatement stmt =
                     connection.prepareStatement("SELECT name FROM sqlite_master\n" +
                                                 "  WHERE type='table'")) {
            ResultSet results = stmt.executeQuery();

            while (results.next()) {
                listOfTables.add(results.getString(1));
            }
            results.close();
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to get list of tables from the local database");
            }
        }


        return listOfTables;

    }


    /**
	 * Deletes the rows of the given types and drops their index tables.
     * @param types the types to remove
	 */
    private void removeForTypes(Set<String> types) {

        // Unlike clearForTypes, this drops each "<type>_indices" table instead of emptying it. It
        // also does nothing at all for a null or empty set.
        System.out.println("   XYZZY in removeForTypes2 with types " + types);
        try {
            if (connection != null) {

                if (types != null && types.size() > 0) {

                    boolean valueAdded = false;
                    String typesSet = "(";

                    for (String type : types) {
                        if (valueAdded) {
                            typesSet += ",";
                        }
                        typesSet += "'" + type + "'";
                        valueAdded = true;

                    }
                    typesSet += ")";
                    String statement = "DELETE FROM object WHERE obj_type IN " + typesSet;
                    System.out.println("   XYZZY " + statement);
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM object_access WHERE obj_type IN " + typesSet;
                    System.out.println("   XYZZY " + statement);
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM locations WHERE obj_type IN " + typesSet;
                    System.out.println("   XYZZY " + statement);
                    connection.prepareStatement(statement).execute();
                    statement = "DELETE FROM display_object WHERE obj_type IN " + typesSet;
                    System.out.println("   XYZZY " + statement);
                    connection.prepareStatement(statement).execute();


                    for (String resourceName : types) {

                        String indexTableName = resourceName + "_indices";
                        System.out.println("   XYZZY Attempting to drop table " + indexTableName);

                        // IF EXISTS lets a type with no index table pass without an error.
                        connection.prepareStatement("DROP TABLE IF EXISTS " + indexTableName + ";").execute();

                    }

                }
            }

        } catch (SQLException e) {
            System.out.println("XYZZY Exception in removeForTypes " + e.toString());
            throw new CacheException("removeForTypes failed", e);
        }

    }

    /** Resets the database by clearing it, deleting the database file and opening a new connection.
     * @throws Exception
     */
    public synchronized static void resetDatabase() throws Exception {
        // Export runs first, while the old database is still readable. The getConnection call
        // below takes the new-install branch, which never imports, so the store file stays on disk
        // until importUserAccessInformation or deleteCacheRecordsStore removes it.
        try {
            // First export data for user access information
            _exportUserAccessInformation();
            
            DBConnectionFactory factory = new DBConnectionFactory();
            factory.clear();
            // Only closing is needed. The field keeps the closed connection, and getConnection's
            // isClosed check treats it as needing a reopen.
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();

                }
            } else {
                connection = null;
            }

            // clear the db instance

            _deleteDatabase();

            // The file was deleted above, so this creates a new file, applies the schema, loads
            // keywords and reuses the stored key.
            getConnection(); //to reinitialize a new connection
        } catch (Exception ex) {
            // Any exception, including one from getConnection, is printed and not rethrown,
            // despite the throws clause.
            ex.printStackTrace();
        }
    }


    /** Clears the database, except for the passed in types     
     * @throws Exception
     */
    public synchronized static void clearDatabaseExceptForDeferredTypes(ArrayList<String> deferredTypes) throws Exception {
        // The database file is kept here. Reopening reruns the schema script on the existing file
        // and keeps its version rows, so no rebuild follows.
        try
        {
            DBConnectionFactory factory = new DBConnectionFactory();
            factory.clearExceptForDeferredTypes(deferredTypes);
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } else {
                connection = null;
            }
            getConnection(); //to reinitialize a new connection

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /** Clears the database for the passed in types
     * @throws Exception
     */
    public synchronized static void clearDatabaseForTypes(ArrayList<String> types) throws Exception {
        // Same close-and-reopen sequence as above, applied after clearForTypes. A CacheException
        // from the helper is printed and not passed to the caller.
        try
        {
            DBConnectionFactory factory = new DBConnectionFactory();
            factory.clearForTypes(types);
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } else {
                connection = null;
            }
            getConnection(); //to reinitialize a new connection

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /** Removes the passed in types from the database and drops their index tables
     * @throws Exception
     */
    public synchronized static void removeTypesFromDatabase(Set<String> types) throws Exception {
        // Same sequence, applied after removeForTypes. Dropped index tables are not recreated by
        // the reopen, because they are not in DATABASE_SCHEMA.
        try
        {
            DBConnectionFactory factory = new DBConnectionFactory();
            factory.removeForTypes(types);
            if (connection != null) {
                if (!connection.isClosed()) {
                    connection.close();
                }
            } else {
                connection = null;
            }
            getConnection(); //to reinitialize a new connection

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Loads the SQLLite DB driver
     */
    public synchronized static void loadDriver() throws Exception {
        // driverLoaded is set only after Class.forName succeeds, so a failed load is tried again
        // on the next call. Loading the class is the usual JDBC way to register a driver with
        // DriverManager.
        if (!driverLoaded) {
            try {
                // Loads database driver
                Class.forName("SQLite.JDBCDriver");
                driverLoaded = true;
            } catch (Exception ex) {
                throw new RuntimeException("JDBC Driver for SQLite not found. Error:" + ex);

            }
        }
    }

    /**
     * export method to export the access information
     * before the local cache is cleaned up
     */
    private static boolean _exportUserAccessInformation() {
        // Returns true only when a new store file was written with non-empty content.
        try {
            String filePath =
                Utility.getCacheRecordsStoreDirName() + "/" + "CacheRecordsStore.txt";
            // an already saved store is kept as it is
            File file = new File(filePath);
            // An existing store file is left as it is and counts as no export, so getConnection
            // will not import after the rebuild.
            if (file.exists()) {
                return false;
            }
            // now write the content for the object_access table into the file
            OfflineCache cache = new OfflineCache();
            String jsonCachedContent = cache.getCachedRecordsContent();
            // Returning before createNewFile means an empty result leaves no file behind.
            if (jsonCachedContent == null || jsonCachedContent.length() <= 0) {
                return false;
            }
            // The file is created only once there is content to write.
            file.createNewFile();

            // The same platform default charset is used here and by the InputStreamReader in
            // importUserAccessInformation.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(jsonCachedContent);
            fileWriter.flush();
            fileWriter.close();
            return true;
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("FileNotFoundException in exportUserAccessInformation");
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("IOException in exportUserAccessInformation");
            }

        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in exportUserAccessInformation");
            }
        }
        return false;
    }
    /**
     * import method to import the access information back
     * into the new local database
     */
    public static void importUserAccessInformation() {
        // Lines are concatenated without separators, so line breaks are dropped. For example, a
        // file holding "ab" newline "cd" is passed on as "abcd".
        StringBuilder cachedRecords = new StringBuilder();
        try {
            String filePath =
                Utility.getCacheRecordsStoreDirName() + "/" + "CacheRecordsStore.txt";
            File file = new File(filePath);
            if (file.exists()) {
                InputStream fileInputStream = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
                String text;
                while ((text = br.readLine()) != null) {
                    cachedRecords.append(text);
                }

                // An empty file is not sent to the cache, but it is still deleted below.
                if (cachedRecords.length() > 0) {
                    OfflineCache cache = new OfflineCache();
                    cache.writeRecordsStoreContentToCache(cachedRecords.toString());
                }

                // This is reached only when reading and writing succeed. If
                // writeRecordsStoreContentToCache throws, the file stays on disk, and later
                // exports return false because the file exists.
                file.delete();

            }
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("FileNotFoundException in importUserAccessInformation");
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("IOException in importUserAccessInformation");
            }

        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in importUserAccessInformation");
            }
        }
    }
    /**
     * Deletes the file created to store the CacheRecordsSTore contents.  
     */
    public static void deleteCacheRecordsStore() {
        // Uses the same path as the export and import. Deleting the file lets the next
        // _exportUserAccessInformation write a fresh store.
        try {
            String filePath =
                Utility.getCacheRecordsStoreDirName() + "/" + "CacheRecordsStore.txt";
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in deleteCacheRecordsStore");
            }
        }
    }
}
