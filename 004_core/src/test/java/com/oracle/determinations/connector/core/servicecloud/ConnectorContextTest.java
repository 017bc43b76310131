/*
 * Tests contact authentication and state persistence in ConnectorContext. A contact token has the
 * form "contactId;timestamp;hash", where the hash is the hex digest of
 * "contactId;timestamp;secret". Tokens with a bad signature, a stale timestamp or a missing hash
 * are refused with distinct error codes and leave no contact behind. The tests also check which
 * keys persisted state keeps for checkpoints and for mobile use, and how restoring a checkpoint
 * drops instances of entities the rulebase no longer has.
 */
package com.oracle.determinations.connector.core.servicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConnectorContextTest
{
    /**
     * Signs with SHA-256 by default. The other overload accepts any digest name that MessageDigest
     * knows.
     */
    static String token(String contactId, long timestamp, String secret) throws Exception
    {
        return token(contactId, timestamp, secret, "SHA-256");
    }

    static String token(String contactId, long timestamp, String secret, String digest) throws Exception
    {
        String plain = contactId + ";" + timestamp + ";" + secret;
        String hash = Hex.bytesToHex(MessageDigest.getInstance(digest).digest(plain.getBytes(StandardCharsets.UTF_8)));
        return contactId + ";" + timestamp + ";" + hash;
    }

    @Test
    public void contactTokenSignedWithTheSharedSecretAuthenticatesTheContact() throws Exception
    {
        // Port 1 on localhost; none of these tests need a live server.
        ConnectorContext ctx = new CrmFixture().context("http://127.0.0.1:1/");
        assertTrue(ctx.isAnonymousConnection());

        ctx.authenticateContact(token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));

        assertTrue(ctx.isContactConnection());
        assertEquals(Long.valueOf(42), ctx.getIdentityDatabaseId());
        // Once a contact is authenticated, saving targets an update of that contact's record.
        assertEquals(ConnectorContext.SaveType.UPDATE, ctx.getSaveTypeForIdentity());

        // a token signed the older way (SHA-1 over the legacy secret) is still accepted
        ConnectorContext legacy = new CrmFixture().context("http://127.0.0.1:1/");
        legacy.authenticateContact(token("43", System.currentTimeMillis(), CrmFixture.LEGACY_SHARED_SECRET, "SHA-1"));
        assertEquals(Long.valueOf(43), legacy.getIdentityDatabaseId());
    }

    @Test
    public void badContactTokensAreRefused() throws Exception
    {
        long now = System.currentTimeMillis();
        // A token signed with the wrong secret fails the signature check with OPA-RN-204.
        assertRefused(token("42", now, "another secret"), "OPA-RN-204");
        // A token six minutes old is refused as expired with OPA-RN-202.
        assertRefused(token("42", now - 6 * 60 * 1000, CrmFixture.SHARED_SECRET), "OPA-RN-202");
        // A token with only two parts and no hash is refused as malformed with OPA-RN-201.
        assertRefused("42;" + now, "OPA-RN-201");
    }

    private static void assertRefused(String userToken, String errorCode) throws Exception
    {
        ConnectorContext ctx = new CrmFixture().context("http://127.0.0.1:1/");
        try
        {
            ctx.authenticateContact(userToken);
            fail("token accepted: " + userToken);
        }
        catch (RNAuthenticationError ex)
        {
            assertEquals(errorCode, ex.getErrorCode());
        }
        // A refused token must not leave a contact id in the parameter cache.
        assertNull(ctx.getParamCache().get("contact_id"));
    }

    @Test
    public void checkpointStateLeavesOutTheUserWhileMobileStateKeepsTheContact() throws Exception
    {
        ConnectorContext ctx = new CrmFixture().context("http://127.0.0.1:1/");
        ctx.authenticateContact(token("42", System.currentTimeMillis(), CrmFixture.SHARED_SECRET));
        // Stored under the key "__#RNINST#__child#child1", which the checkpoint state then
        // exposes.
        ctx.setEntityInstanceID("child", "child1", "1001");

        Map<String, String> checkpoint = ctx.getPersistedState(PersistenceContext.Checkpoint);
        Map<String, String> mobile = ctx.getPersistedState(PersistenceContext.Mobile);

        assertEquals("1001", checkpoint.get("__#RNINST#__child#child1"));
        assertFalse(checkpoint.containsKey("contact_id"));
        // Checkpoint state omits both the contact and the user. Mobile state keeps contact_id but
        // still omits user.
        assertFalse(checkpoint.containsKey("user"));
        assertEquals("42", mobile.get("contact_id"));
        assertFalse(mobile.containsKey("user"));
    }

    @Test
    public void restoringACheckpointDropsInstancesOfEntitiesTheRulebaseNoLongerHas() throws Exception
    {
        CrmFixture fixture = new CrmFixture();
        ConnectorContext ctx = fixture.context("http://127.0.0.1:1/");
        Map<String, String> state = new HashMap<String, String>();
        // The "#" key holds an instance's database id and the "@" key holds its parent instance.
        state.put("__#RNINST#__gone#gone1", "7");
        state.put("__#RNINST#__gone@gone1", "__#RNINST#__global@global");
        state.put("__#RNINST#__global#global", "42");
        // initID is restored as the preseed id, so "5" becomes 5.
        state.put("initID", "5");

        // Entities absent from the interview rulebase lose both their id and their parent entry on
        // restore.
        ctx.restoreState(fixture.interviewRulebase, null, state, PersistenceContext.Checkpoint);

        assertEquals("42", ctx.getEntityInstanceID("global", "global"));
        assertNull(ctx.getEntityInstanceID("gone", "gone1"));
        assertNull(ctx.getChildEntityInstanceParent("gone", "gone1"));
        assertEquals(Long.valueOf(5), ctx.getPreseedId());
    }
}
