/*
 * Supplies JDBC connections to the Hub storage classes, either with default waiting or a chosen
 * WaitForConnection mode, and reports whether a connection is available and which database backs
 * it.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;

import java.sql.Connection;

/** Defines the behavior required for a ConnectionFactory implementation. */
public interface ConnectionFactory {

    static enum WaitForConnection {
        NORMAL,
        SHORT,
        NO_WAIT
    }

    public boolean hasConnection();
    
    public Connection getConnection() throws HubStorageException;

    public Connection getConnection(WaitForConnection connectionWait) throws HubStorageException;
    
    public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException;

}
