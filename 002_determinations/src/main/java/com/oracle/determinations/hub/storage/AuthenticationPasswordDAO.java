package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationPassword;

import java.util.List;

/**
 * Used to retrieve the passwords assigned to users or clients.
 */
public interface AuthenticationPasswordDAO {

    /**
     * Retrieves the {@link AuthenticationPassword} assigned to a user, if it exists.
     * 
     * @param userId user to search for.
     * @return {@link AuthenticationPassword} assigned to the user, if it exists, null otherwise.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    AuthenticationPassword getPasswordByUserId(int userId) throws HubStorageException;
    
    /**
     * Retrieves all {@link AuthenticationPassword}' assigned to a user, if it exists.
     * 
     * @param userId user to search for.
     * @param limit maximum number of passwords to return
     * @return list of {@link AuthenticationPassword}'s assigned to user
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    List<AuthenticationPassword> getAllPasswordsByUserId(int userId, int limit) throws HubStorageException;
    
    /**
     * Add a password to a user
     * 
     * @param userId user to add password to.
     * @param password new password.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    void addUserPassword(int userId, String password) throws HubStorageException;
    
    /**
     * Add a password to a client
     * 
     * @param clientId client to add password to.
     * @param password new password.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    void addClientPassword(int clientId, String password) throws HubStorageException;
    
    /**
     * Add a password to all users
     * 
     * @param password new password.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    void addPasswordAllUsers(String password) throws HubStorageException;

    /**
     * Retrieves the {@link AuthenticationPassword} assigned to a client, if it exists.
     * 
     * @param clientId client to search for
     * @return {@link AuthenticationPassword} assigned to the client, if it exists, null otherwise.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    AuthenticationPassword getPasswordByClientId(int clientId) throws HubStorageException;


    /**
     * Retrieves all {@link AuthenticationPassword}'s assigned to a client, if it exists.
     * 
     * @param clientId client to search for
     * @param limit maximum number of passwords to return
     * @return list of {@link AuthenticationPassword}'s assigned to client.
     * @throws HubStorageException thrown by the storage layer if it detects an error.
     */
    List<AuthenticationPassword> getAllPasswordsByClientId(int clientId, int limit) throws HubStorageException;

}
