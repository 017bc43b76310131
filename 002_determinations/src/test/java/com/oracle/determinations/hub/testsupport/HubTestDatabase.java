/*
 * Creates a uniquely named database over a plain DriverManager connection to the server. It then
 * points a JDBCConnectionFactory at that database and builds the hub schema by running the create
 * script and then the seed script. runScript and queryValue each open and close their own
 * connection through that factory. close() runs the drop script first and then drops the database
 * itself, even if the drop script fails.
 */
package com.oracle.determinations.hub.testsupport;

import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

/**
 * A hub database of its own for one test class, on the MariaDB/MySQL server the system properties
 * name (hub.test.jdbc.url, hub.test.jdbc.user, hub.test.jdbc.password; defaults
 * jdbc:mariadb://127.0.0.1:3306/, opahub, opahub). It is made with the shipped create and seed
 * scripts, run by the hub's own script runner, and dropped with the shipped drop script.
 */
public final class HubTestDatabase implements AutoCloseable {

    /**
     * This driver class name is handed to the JDBCConnectionFactory; the admin connections use the
     * URL directly.
     */
    public static final String DRIVER = "org.mariadb.jdbc.Driver";

    private final String serverUrl = System.getProperty("hub.test.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/");
    private final String user = System.getProperty("hub.test.jdbc.user", "opahub");
    private final String password = System.getProperty("hub.test.jdbc.password", "opahub");
    /**
     * The name is "hubtest_" followed by the first 12 hex digits of a random UUID with its dashes
     * removed, 20 characters in all. It holds only letters, digits and '_', so it can be used
     * unquoted in CREATE and DROP.
     */
    private final String name = "hubtest_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private final JDBCConnectionFactory connectionFactory;

    public HubTestDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(serverUrl, user, password); Statement s = c.createStatement()) {
            // The connection is to the server, not to a database, because the database does not
            // exist yet.
            s.execute("CREATE DATABASE " + name);
        }
        // serverUrl must end with '/' so that appending the name gives the database path, as the
        // default URL does.
        connectionFactory = new JDBCConnectionFactory(DRIVER, serverUrl + name);
        connectionFactory.setUserName(user);
        connectionFactory.setPassword(password);
        // The create script must run before the seed script, which fills the tables it makes.
        runScript("sql/opahub_create_tables_mysql.sql");
        runScript("sql/opahub_seed_data.sql");
    }

    public String getName() {
        return name;
    }

    public JDBCConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public JDBCStrategy createStrategy() {
        return StorageLocator.createJDBCStrategy(connectionFactory);
    }

    /**
     * Runs one of the shipped scripts (a path below the module folder) on this database.
     */
    public void runScript(String path) throws Exception {
        // The path is resolved against the working directory, so tests must run from the module
        // folder.
        try (Connection c = connectionFactory.getConnection(); InputStream in = new FileInputStream(new File(path))) {
            HubExecUtil.executeSQLStream(c, in);
        }
    }

    /** Runs one query with its parameters and returns the first column of the first row, or null. */
    public Object queryValue(String sql, Object... params) throws Exception {
        try (Connection c = connectionFactory.getConnection(); java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                s.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = s.executeQuery()) {
                // Extra rows and columns are ignored, and an empty result gives null.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    @Override
    public void close() throws Exception {
        try {
            runScript("sql/opahub_drop_tables.sql");
        } finally {
            // This runs in finally so the database is dropped even when the drop script fails; IF
            // EXISTS tolerates a database that is already gone.
            try (Connection c = DriverManager.getConnection(serverUrl, user, password); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS " + name);
            }
        }
    }
}
