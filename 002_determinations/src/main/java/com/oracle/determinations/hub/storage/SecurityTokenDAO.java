package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SecurityToken;

import java.util.Date;

/**
 * CRUD operations for {@link SecurityToken}s.
 * The tokens themselves are stored in the security_token table.
 */
public interface SecurityTokenDAO {

    /**
     * Creates a new security token with the specified parameters. The expiration
     * date should always be set explicitly.
     * @param securityToken        a token to add
     * @return                     the id of the created token
     * @throws HubStorageException
     */
    public int create(SecurityToken securityToken)
            throws HubStorageException;

    /**
     * Retrieve a security token from a token value.
     * @param value                security token value
     * @return                     the token, or null if it is not found.
     *                             The token may still be expired.
     * @throws HubStorageException
     */
	SecurityToken readFromTokenValue(String value, Date start, Date end)
			throws HubStorageException;

    /**
     * Retrieve the system security key
     * @return security key for system rules manager services
     * @throws HubStorageException
     */
	public SecurityToken readSystemToken() throws HubStorageException;

    /**
     * Delete a token from the database by token value.
     * Used by auth filter to remove expired tokens.
     * @param value                security token value
     * @throws HubStorageException
     */
    void deleteByTokenValue(String value) throws HubStorageException;

    /**
     * Deletes the system token
     * @throws HubStorageException
     */
    public void deleteSystemToken() throws HubStorageException;

    /**
     * Updates the lastAccessTime of the specified token and purges old tokens.
     * Used by auth filter to refresh session timeout. Purge is not necessary as long as
     * the old tokens are never successfully read, but this is a convenient time to do it.
     * @param value security token value
     * @return true if update lastAccess time was successful.
     * @throws HubStorageException
     */
    boolean updateAccess(String value, Date now) throws HubStorageException;

    /**
     * Marks all tokens of a given user as having been accessed between two dates.
     * @param userName the user whose tokens should be expired
     * @param start the date after which the tokens were actually accessed
     * @param end the date up to which the tokens were actually accessed
     */
    void expireByUserName(String userName, Date start, Date end) throws HubStorageException;

    /**
     * Clear the security token table for test cleanup. DO NOT USE ON PRODUCTION DATA!
     * @throws HubStorageException
     */
    void deleteAll() throws HubStorageException;
}
