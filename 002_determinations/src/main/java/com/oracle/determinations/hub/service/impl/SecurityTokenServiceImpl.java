/*
 * Creates random token values, stores them through the security token DAO, and later resolves a
 * presented value back to an enabled user or API client with roles per collection. Issuing refuses
 * names that are not real users, because a token with no user is the system token. Verifying
 * computes idle cut-off times from the current clock, lets the DAO find a token still inside them,
 * re-checks the holder, and moves the last-use time on unless the caller only screens. The system
 * token is created lazily and compared separately from user tokens.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.model.UserAuth;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.apache.log4j.Logger;

/**
 * Issues and checks the hub's bearer tokens, kept in the SECURITY_TOKEN table.
 * <ul>
 * <li>A user token stays valid while it is used at least every {@link #TOKEN_IDLE_SECONDS}; each
 * successful check moves its last-verified time on.</li>
 * <li>A long-term token stays valid while it is used at least every
 * {@link #LONG_TERM_TOKEN_IDLE_SECONDS}.</li>
 * <li>The system token (held by no user) never expires; there is at most one.</li>
 * </ul>
 * Token values are 32 random bytes written as 64 hex digits.
 */
public class SecurityTokenServiceImpl implements SecurityTokenService {

    private static final Logger log = Logger.getLogger(SecurityTokenServiceImpl.class);

    /** A user token expires after 30 minutes without use (the REST provider's token expiry). */
    public static final int TOKEN_IDLE_SECONDS = 30 * 60;

    /** A long-term token expires after 30 days without use. */
    public static final int LONG_TERM_TOKEN_IDLE_SECONDS = 30 * 24 * 60 * 60;

    private static final int TOKEN_BYTES = 32;

    /**
     * One shared generator serves every token; SecureRandom is used because token values act as
     * credentials.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecurityTokenDAO securityTokenDAO;
    private final UserDAO userDAO;
    private final RoleDAO roleDAO;
    private final HubCollectionDAO hubCollectionDAO;

    public SecurityTokenServiceImpl(SecurityTokenDAO securityTokenDAO, UserDAO userDAO, RoleDAO roleDAO,
            HubCollectionDAO hubCollectionDAO) {
        this.securityTokenDAO = securityTokenDAO;
        this.userDAO = userDAO;
        this.roleDAO = roleDAO;
        this.hubCollectionDAO = hubCollectionDAO;
    }

    @Override
    public SecurityToken issueUserToken(String username) throws HubRuntimeException {
        return issue(username, false);
    }

    @Override
    public SecurityToken issueLongTermToken(String username) throws HubRuntimeException {
        return issue(username, true);
    }

    private SecurityToken issue(String username, boolean longTerm) throws HubRuntimeException {
        // A null name is refused without a database lookup.
        UserAuth auth = username == null ? null : userDAO.getAuthForLogin(username);
        // the login lookup answers for unknown names too, marked as not a real user
        if (auth == null || !auth.isRealUser()) {
            // the storage layer would otherwise store a token held by nobody: the system token
            throw new HubServiceException("Cannot issue a token for unknown user '" + username + "'");
        }
        Date now = new Date();
        // The current time is passed for both dates, so a new token starts its idle period at
        // issue.
        SecurityToken token = new SecurityToken(username, newTokenValue(), now, now, longTerm);
        securityTokenDAO.create(token);
        return token;
    }

    @Override
    public AuthenticationEntity verifyToken(String tokenValue) throws LoginTokenExpiredException, HubRuntimeException {
        // allowLongTerm is false: a long-term token is refused even if the DAO returns it.
        return verify(tokenValue, false, true);
    }

    @Override
    public AuthenticationEntity verifyLongTermToken(String tokenValue)
            throws LoginTokenExpiredException, HubServiceException, HubStorageException {
        // User tokens pass here as well: the only type rejection in verify applies when long-term
        // tokens are not allowed.
        return verify(tokenValue, true, true);
    }

    /**
     * Accepts user and long-term tokens. With csrfScreen the call only screens the request: the
     * token's last-verified time is left as it is.
     */
    @Override
    public AuthenticationEntity verifyClientToken(String tokenValue, boolean csrfScreen)
            throws LoginTokenExpiredException, HubServiceException, HubStorageException {
        // Accepts long-term tokens like verifyLongTermToken; csrfScreen only stops the last-use
        // update.
        return verify(tokenValue, true, !csrfScreen);
    }

    /**
     * Finds a live token held by an enabled user or API client and returns that holder with its
     * roles.
     */
    private AuthenticationEntity verify(String tokenValue, boolean allowLongTerm, boolean updateAccess)
            throws LoginTokenExpiredException, HubServiceException, HubStorageException {
        // Null and empty values are rejected before any query, with the same exception type as an
        // expired token.
        if (tokenValue == null || tokenValue.length() == 0) {
            throw new LoginTokenExpiredException("No token");
        }
        Date now = new Date();
        // The 1000L multiplier keeps the sum in long arithmetic. For a user token, the cut-off is
        // now minus 1,800,000 ms; for a long-term token, it is now minus 2,592,000,000 ms.
        Date regularStart = new Date(now.getTime() - TOKEN_IDLE_SECONDS * 1000L);
        Date longTermStart = allowLongTerm ? new Date(now.getTime() - LONG_TERM_TOKEN_IDLE_SECONDS * 1000L) : null;
        SecurityToken token = securityTokenDAO.readFromTokenValue(tokenValue, regularStart, longTermStart);
        // Rejecting a null user name keeps the system token from passing as a user token.
        if (token == null || token.getUserName() == null || (!allowLongTerm && token.isLongTerm())) {
            throw new LoginTokenExpiredException("Token is invalid or has expired");
        }
        UserAuth auth = userDAO.getAuthForLogin(token.getUserName());
        // The holder is looked up again on every call, so disabling a user takes effect on their
        // next request, whatever their tokens.
        AuthenticationEntity entity = (auth == null || !auth.isRealUser()) ? null : userDAO.getAuthEntityById(auth.getUserId());
        if (entity == null || !entity.isEnabled()) {
            throw new LoginTokenExpiredException("Token holder '" + token.getUserName() + "' is not active");
        }
        // The last-use time moves on only after the holder check, so a token of a disabled holder
        // is never kept alive.
        if (updateAccess) {
            securityTokenDAO.updateAccess(tokenValue, now);
        }
        populateRoles(entity);
        return entity;
    }

    private void populateRoles(AuthenticationEntity entity) throws HubStorageException {
        List<HubCollection> collections = hubCollectionDAO.getCollectionsByUserId(entity.getId(), true);
        for (HubCollection collection : collections) {
            SortedMap<String, Role> roles = roleDAO.getRoleIdsForUserCollection(entity.getId(), collection.getId());
            // Each collection's role names are turned into one bit mask, and hasPermission later
            // matches an operation's role bits against these masks.
            entity.getPermissions().addCollectionRoles(collection.getName(), Role.bitsForRoleSet(roles.keySet()));
        }
    }

    @Override
    public boolean verifySystemToken(String tokenValue) throws HubRuntimeException {
        if (tokenValue == null) {
            return false;
        }
        SecurityToken systemToken = securityTokenDAO.readSystemToken();
        // MessageDigest.isEqual compares every byte, so the time taken does not depend on where
        // the two values first differ. A missing system token always gives false.
        return systemToken != null && MessageDigest.isEqual(
                systemToken.getTokenValue().getBytes(StandardCharsets.UTF_8), tokenValue.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void revokeToken(String tokenValue) throws HubRuntimeException {
        // Deletes only the token with this value; other tokens of the same holder stay valid.
        securityTokenDAO.deleteByTokenValue(tokenValue);
    }

    /**
     * Revokes every token of the user or API client with this identifier.
     */
    @Override
    public void revokeTokenByIdentifier(String identifier) throws HubRuntimeException {
        // every token was last verified before tomorrow
        Date future = new Date(System.currentTimeMillis() + 24L * 60L * 60L * 1000L);
        // The same instant, 86,400,000 ms ahead, is passed as both cut-offs, for user and
        // long-term tokens alike.
        securityTokenDAO.expireByUserName(identifier, future, future);
        log.debug("Revoked tokens of " + identifier);
    }

    /**
     * Creates the system token on first use.
     */
    @Override
    public synchronized String _getSystemTokenValue() throws HubRuntimeException {
        SecurityToken systemToken = securityTokenDAO.readSystemToken();
        if (systemToken == null) {
            Date now = new Date();
            // The null user name is what marks this as the system token, and the long-term flag is
            // set.
            systemToken = new SecurityToken(null, newTokenValue(), now, now, true);
            securityTokenDAO.create(systemToken);
        }
        return systemToken.getTokenValue();
    }

    private static String newTokenValue() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(TOKEN_BYTES * 2);
        for (byte b : bytes) {
            // Bytes are signed, so the shift can carry the sign bit in; masking with 0xF keeps
            // each digit in 0–15. For example, byte -1 gives "ff" and byte 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
