package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CustomerLogEntry;

import java.util.List;

/**
 * Represents the storage of customer log message entries, used to display important actions to clients (e.g. activating/deactivating deployments).
 */
public interface LogEntryDAO {

    /**
     * Creates a new customer log entry to record user actions.
     * 
     * @param serviceName the name of the service being accessed.
     * @param user the user that carried out the action.
     * @param action the ID of the action.
     * @param details a human-readable message describing the details of the entry.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    public void addEntry(String serviceName, String user, String action, String details)
	throws HubStorageException;

    /**
     *
     * @return a list of all customer log entries.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    List<CustomerLogEntry> getAllLogEntries()
	    throws HubStorageException;

    /**
     * @return the total number of customer log entries.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    int getLogEntryCount() throws HubStorageException;

}
