package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.SecurityToken;

/**
 * API for checking and modifying state on identity tokens.
 */
public interface SecurityTokenService {

    /**
     * Issue a new token for a user.
     *
     * @param username the user id
     * @return the security token
     */
    SecurityToken issueUserToken(String username) throws HubRuntimeException;

    /**
     * Issue a long-term access token
     * @param username the user id
     * @return the security token
     * @throws HubRuntimeException an exception
     */
    SecurityToken issueLongTermToken(String username) throws HubRuntimeException;

    /**
     * Verifies a user token.
     *
     * @param tokenValue a token's value
     * @return the authenticated entity on success
     * @throws LoginTokenExpiredException if the token is expired
     */
    AuthenticationEntity verifyToken(String tokenValue) throws LoginTokenExpiredException, HubRuntimeException;

    /**
     * Verify a long-term access token
     * @param tokenValue Long-Term Access Token Value
     * @return the authenticated entity on success
     */
    AuthenticationEntity verifyLongTermToken(String tokenValue)
            throws LoginTokenExpiredException, HubServiceException, HubStorageException;

    /**
     * Verifies a system token.
     *
     * @param tokenValue a token's value
     * @return whether the given tokenValue is valid
     * @throws HubRuntimeException a fatal error
     */
    boolean verifySystemToken(String tokenValue) throws HubRuntimeException;

    /**
     * Revokes a token.
     *
     * @param tokenValue a token's value
     * @throws HubRuntimeException a fatal error
     */
    void revokeToken(String tokenValue) throws HubRuntimeException;

    /**
     * Revokes a token by identifier.
     *
     * @param identifier a token's ID
     * @throws HubRuntimeException a fatal error
     */
    void revokeTokenByIdentifier(String identifier) throws HubRuntimeException;

    /**
     * Fetch the value of the singleton system token.
     *
     * @return the token value
     * @throws HubRuntimeException a fatal error
     */
    String _getSystemTokenValue() throws HubRuntimeException;

    /**
     * Verifies a client token.
     *
     * @param tokenValue a token's value
     * @return the authenticated entity on success
     * @throws LoginTokenExpiredException if the token is expired
     */
    AuthenticationEntity verifyClientToken(String tokenValue, boolean csrfScreen)
            throws LoginTokenExpiredException, HubServiceException, HubStorageException;
}
