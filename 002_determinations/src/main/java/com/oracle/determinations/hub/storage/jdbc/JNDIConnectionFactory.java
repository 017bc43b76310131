/*
 * Hands out JDBC connections from a DataSource found by JNDI name, with one shared factory per
 * name kept in a static map. getInstance creates or reuses the factory for a name. The first
 * successful getConnection looks the DataSource up and caches it, and later calls reuse it. On
 * failure getConnection sleeps one second and retries until a deadline set by the wait mode,
 * except NO_WAIT, which fails at once. shutdown drops every cached DataSource and empties the map,
 * so the next getInstance builds a fresh factory that looks the name up again.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class JNDIConnectionFactory implements ConnectionFactory {

    private static final Logger log = Logger.getLogger(JNDIConnectionFactory.class);

    /**
     * Keyed by JNDI name; filled by getInstance and emptied by shutdown.
     */
    private static final Map<String, JNDIConnectionFactory> instanceMap = new HashMap<>();

    public static final String JNDI_HUB_DATASOURCE = "java:comp/env/hubDS";

    /**
     * Retry window in milliseconds for NORMAL waits; each retry sleeps 1000 ms, so NORMAL allows
     * about 30 attempts.
     */
    private static final int NORMAL_RETRY_CONNECTION_MILLIS = 30000;
    /**
     * Retry window for SHORT waits: an attempt at 0 ms, a sleep, a retry near 1000 ms, a sleep,
     * then the deadline check near 2000 ms ends the loop.
     */
    private static final int SHORT_RETRY_CONNECTION_MILLIS = 2000;

    /**
     * Null until the first successful lookup; shutdown sets it back to null.
     */
    private DataSource dataSource;
    private final String jndiName;

    private JNDIConnectionFactory(String jndiName) {
        this.jndiName = jndiName;
    }

    @Override
    public Connection getConnection() throws HubStorageException {
        return getConnection(ConnectionFactory.WaitForConnection.NORMAL);
    }

    @Override
    public boolean hasConnection() {
        // Only checks that a name was given; nothing is looked up or opened.
        return jndiName != null;
    }

    /**
     * A NamingException from the lookup goes up to getConnection, which counts it as a failed
     * attempt and retries. The InitialContext is closed in finally whether or not the lookup
     * succeeds.
     */
    private void initDataSource() throws NamingException {
        if (dataSource == null) {
            synchronized(this) {
                // look up the data source while holding the lock
                final Context initialContext = new InitialContext();
                try {
                    dataSource = (DataSource)initialContext.lookup(jndiName);
                } finally {
                    initialContext.close();
                }
            }
        }
    }

    @Override
    public Connection getConnection(ConnectionFactory.WaitForConnection wait) throws HubStorageException {
        Exception lastError = null;
        int attempts = 0;
        log.info("getConnection called with waitType " + wait);
        // Must run before the switch, because switching on a null enum throws
        // NullPointerException.
        if (wait == null) {
            wait = ConnectionFactory.WaitForConnection.NORMAL;
        }

        int waitFor;
        switch (wait) {
        case SHORT:
            waitFor = SHORT_RETRY_CONNECTION_MILLIS;
            break;
        case NO_WAIT:
            waitFor = 0;
            break;
        case NORMAL:
        default:
            waitFor = NORMAL_RETRY_CONNECTION_MILLIS;
            break;
        }
        // Absolute deadline. It is checked only after a failed attempt and its one-second sleep,
        // so the last attempt can start just before the deadline.
        long waitMillis = System.currentTimeMillis() + waitFor;
        boolean keepTrying = true;
        while (keepTrying) {
            ++attempts;
            lastError = null;
            try {
                if (dataSource == null) {
                    initDataSource();
                }
                log.trace("Got connection from " + this.jndiName);
                return dataSource.getConnection();
            } catch (Exception e) {
                lastError = e;
                // We will let callers who requested NO_WAIT find out this is a problem
                if (wait == ConnectionFactory.WaitForConnection.NO_WAIT) {
                    throw new HubStorageException("Error getting connection", e);
                }
                // We will wait
                if (attempts % 10 == 1) {
                    log.warn("Error getting datasource after " + attempts + " attempts message: " + e.getMessage() + " will retry");
                }
                try {
                    log.trace("Sleeping ....");
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // An interrupt ends the retry at once and surfaces as a HubStorageException.
                    throw new HubStorageException("Error waiting for the datasource to appear", e1);
                }

                keepTrying = (System.currentTimeMillis() < waitMillis);
            }
        }
        log.error("failed to get connection after " + attempts + " attempts over " + waitFor + " ms");
        if (lastError != null) {
            throw new HubStorageException("Error getting datasource connection: " + lastError.getMessage(), lastError);
        } else {
            throw new HubStorageException("Connection failed but no lastError, ran out of time after " + attempts + " attempts over " + waitFor + " ms");
        }
    }

    /**
     * Borrows a connection with the NORMAL wait, reads its URL from the metadata, and asks
     * DriverManager which registered driver accepts that URL. The descriptor holds only the URL
     * and driver class name. The connection is closed in finally.
     */
    @Override
    public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException {
        log.debug("Retrieving database descriptor");

        Connection c = getConnection();
        try {
            DatabaseMetaData metaData = c.getMetaData();
            String connectionUrl = metaData.getURL();
            String driverClass = DriverManager.getDriver(connectionUrl).getClass().getCanonicalName();
            return new DatabaseDescriptor(connectionUrl, driverClass, null, null);
        } catch (SQLException ex) {
            String message = "SQL exception occurs: " + ex.getMessage();
            log.error(message);
            throw new HubStorageException(message, ex);
        } finally {
            closeConnection(c);
        }
    }

    /**
     * Accepts null; close failures are logged and swallowed, so a call from a finally block cannot
     * hide an earlier exception.
     */
    public void closeConnection(Connection connection) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ex) {
            log.warn("Ignoring SQL exception when closing connection: " + ex.getMessage());
        }
    }

    /**
     * Returns the same factory for the same name. A null name is a valid HashMap key and gives a
     * factory whose hasConnection is false.
     */
    public static JNDIConnectionFactory getInstance(String jndiName) {
        JNDIConnectionFactory instance = instanceMap.get(jndiName);
        if (instance == null) {
            instance = new JNDIConnectionFactory(jndiName);
            instanceMap.put(jndiName, instance);
        }
        return instance;
    }

    /**
     * After this, factories already handed out will look their DataSource up again on their next
     * getConnection.
     */
    public static void shutdown() {
        log.warn("HubRuntimeMonitor shutdown() called");

        //  just in case its being shut down, release the references
        for (JNDIConnectionFactory instance : instanceMap.values()) {
            instance.dataSource = null;
            instance = null;
        }
        instanceMap.clear();
    }

}
