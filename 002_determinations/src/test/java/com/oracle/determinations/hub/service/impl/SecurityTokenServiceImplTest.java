/*
 * Checks the token service in four ways. A user token resolves to its user and roles until it is
 * revoked. A session token expires after idling, and a long-term token is accepted only by its own
 * check. The system token stays the same and must match exactly. userContext is called only for
 * its effect of registering the user with the Web Service API role.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import org.junit.Test;

public class SecurityTokenServiceImplTest extends HubServiceTestBase {

    @Test
    public void issuedTokenNamesItsUserUntilRevoked() throws Exception {
        userContext("token_user", "Web Service API");
        SecurityTokenService tokens = locator.getSecurityTokenService();
        SecurityToken token = tokens.issueUserToken("token_user");
        // The verified holder carries the identifier and the roles of the user the token was
        // issued for.
        AuthenticationEntity holder = tokens.verifyToken(token.getTokenValue());
        assertEquals("token_user", holder.getIdentifier());
        assertTrue(holder.getPermissions().hasRole("Web Service API"));

        // Revoking by user name makes the earlier token fail with LoginTokenExpiredException.
        tokens.revokeTokenByIdentifier("token_user");
        try {
            tokens.verifyToken(token.getTokenValue());
            fail("revoked token");
        } catch (LoginTokenExpiredException expected) {
        }
        try {
            // Issuing a token for "nobody", a user never registered, throws HubRuntimeException.
            tokens.issueUserToken("nobody");
            fail("token for an unknown user");
        } catch (HubRuntimeException expected) {
        }
    }

    @Test
    public void idleTokensExpireAndLongTermTokensNeedTheLongTermCheck() throws Exception {
        userContext("token_idle", "Web Service API");
        SecurityTokenService tokens = locator.getSecurityTokenService();
        SecurityToken idle = tokens.issueUserToken("token_idle");
        // Moves verified_date back in the database instead of waiting. 31 minutes is 31 × 60 ×
        // 1000 = 1,860,000 ms before now, beyond the 30 minutes named in the failure message.
        try (java.sql.Connection c = db.getConnectionFactory().getConnection();
                java.sql.PreparedStatement ps = c.prepareStatement("UPDATE SECURITY_TOKEN SET verified_date = ? WHERE token_value = ?")) {
            ps.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis() - 31L * 60L * 1000L));
            ps.setString(2, idle.getTokenValue());
            ps.executeUpdate();
        }
        try {
            tokens.verifyToken(idle.getTokenValue());
            fail("idle for more than 30 minutes");
        } catch (LoginTokenExpiredException expected) {
        }

        // A long-term token passes verifyLongTermToken, but verifyToken rejects it with the same
        // expiry exception.
        SecurityToken longTerm = tokens.issueLongTermToken("token_idle");
        assertEquals("token_idle", tokens.verifyLongTermToken(longTerm.getTokenValue()).getIdentifier());
        try {
            tokens.verifyToken(longTerm.getTokenValue());
            fail("a long-term token is not a session token");
        } catch (LoginTokenExpiredException expected) {
        }
    }

    @Test
    public void systemTokenIsMadeOnceAndVerified() throws Exception {
        SecurityTokenService tokens = locator.getSecurityTokenService();
        String value = tokens._getSystemTokenValue();
        // Repeated calls return the same system token value, and adding one character makes
        // verification fail.
        assertEquals(value, tokens._getSystemTokenValue());
        assertTrue(tokens.verifySystemToken(value));
        assertFalse(tokens.verifySystemToken(value + "x"));
    }
}
