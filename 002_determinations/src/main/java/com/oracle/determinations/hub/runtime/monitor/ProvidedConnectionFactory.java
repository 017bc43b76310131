package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This is a holding class for a connection that is provided and controlled externally
 */
public final class ProvidedConnectionFactory implements ConnectionFactory {
    private Connection providedConnection;

    /**
     * Each call replaces the held connection, and the previous wrapper is dropped.
     */
    public void setConnection(Connection conn) {
        if (conn == null)
            throw new IllegalArgumentException("Connection cannot be null");

        // the providedConnection is meant to be a simple wrapper around a connection that is controlled externally
        this.providedConnection = new WrappedConnection(conn);
    }

    @Override
    public boolean hasConnection(){
        // Goes false again after clearConnection.
        return (providedConnection != null);
    }

    @Override
    public Connection getConnection() throws HubStorageException{
        if (null != providedConnection){
            return providedConnection;
        }
        else{
            // Throws instead of returning null whenever no connection is held, including after
            // clearConnection.
            throw new HubStorageException("ProvidedConnectionFactory) has been created, but does not have a connection");
        }
    }

    @Override
    public Connection getConnection(WaitForConnection waitState) throws HubStorageException{
       // The wait state is ignored; the single provided connection is returned at once or the call
       // fails.
       return getConnection();
    }

    /**
     * Empties out the connection reference: no further calls can be made to the provider connection
     */
    public void clearConnection(){
        // The wrapped connection is not closed here; its lifecycle belongs to whoever provided it.
        this.providedConnection = null;
    }

    @Override
    public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException {
        try {
            // Throws NullPointerException, not HubStorageException, if no connection has been set.
            DatabaseMetaData metaData = providedConnection.getMetaData();
            String connectionUrl = metaData.getURL();

            // Resolves the driver from the DriverManager registry by URL, so it fails with
            // SQLException if no registered driver accepts that URL.
            String driverClass = DriverManager.getDriver(connectionUrl).getClass().getCanonicalName();

            // The last two descriptor fields are always null for a provided connection.
            return new DatabaseDescriptor(connectionUrl, driverClass, null, null);
        }
        catch (SQLException ex) {
            String message = "SQL exception occurs: " + ex.getMessage();
            throw new HubStorageException(message, ex);
        }
    }

}
