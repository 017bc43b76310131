package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;

/**
 * Allows retrieval and creation of DPS schemas in the database.
 */
public interface DatabaseDAO {

    /**
     * Create an empty schema in the database, according to the credentials specified.
     *
     * @param adminUser database username to be created.
     * @param adminPass database password for the newly-created username.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    public void createSchema(String adminUser, String adminPass) throws HubStorageException;

    /**
     * Create a database username such that it has CREATE SESSION and CREATE TABLE privileges
     *
     * @param adminUser database username to use to create the new username.
     * @param adminPass password for this username.
     * @param dpsUser the DPS username to create.
     * @param dpsPass password for the new username.
     * @throws HubStorageException thrown by the storage layer if an error occurred.
     */
    void createUser(String adminUser, String adminPass, String dpsUser, String dpsPass) throws HubStorageException;

    /**
     * Check the database to see if it contains a DPS schema.
     *
     * @param deployName the deployment whose schema to check.
     * @return boolean: true if the schema exists and contains all tables necessary for a DPS database to exist in.
     */
    public boolean checkSchemaExists(String deployName) throws HubStorageException;
    
    /**
     * Check the database to see if it contains a Determinations Hub schema.
     *
     * @param url the new schema to check.
     * @return boolean: true if the schema exists and contains all tables necessary for a DPS database to exist in.
     */
    public boolean checkTablesExist(final String url, String adminUser) throws HubStorageException;

    /**
     * DROP DATABASE (schema). Use testSchemaCreds beforehand to prevent deletion of unintended schema.
     * @param user
     * @param pass
     */
    public void dropDatabase(String user, String pass) throws HubStorageException;
}
