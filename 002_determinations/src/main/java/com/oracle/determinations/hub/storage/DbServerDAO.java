package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;

/**
 * An interface to the configuration of a database server
 *
 */
public interface DbServerDAO {

    /**
     * Gets the maximum chunk size, or 0
     * @return maximum chunk size or zero (meaning unlimited)
     */
    int getMaxChunkSize() throws HubStorageException;
}
