/*
 * Tests how checkpoint application data is upgraded and written. Old checkpoints keep
 * Java-serialized, Base64-encoded values under legacy keys, and upgrading moves them into the
 * current layout stamped with the product version. Data that already carries the current version
 * comes back untouched. Serialized content may only hold permitted classes.
 */
package com.oracle.determinations.connector.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.Test;

public class CheckpointUtilsTest
{
    /**
     * Java-serializes the value and Base64-encodes the bytes, which is the form the old
     * checkpoints in these tests store objects in.
     */
    private static String serialized(Object value) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    public void applicationDataOfOldCheckpointsIsUpgraded() throws Exception
    {
        JSONObject old = new JSONObject();
        // A serialized set of visited screens, which the upgrade turns into the "visited-screens"
        // JSON array.
        old.put("VisitedScreenSnapshot", serialized(new HashSet<String>(Arrays.asList("s1"))));
        // A semicolon-separated list, which the upgrade splits into a two-element array.
        old.put("answered-captchas", "c1;c2");
        old.put("instance-mapping", "<entity-instance-mappings/>");
        old.put("data-adaptor-state", "{\"__#RNINST#__global#global\":\"42\"}");
        old.put("InterviewFence", "fence-3");

        JSONObject upgraded = CheckpointUtils.upgradeApplicationData(old);

        assertEquals(Version.VERSION_ID, upgraded.getString("product-version"));
        assertEquals("s1", upgraded.getJSONArray("visited-screens").getString(0));
        assertEquals(2, upgraded.getJSONArray("answered-captchas").length());
        assertEquals("fence-3", upgraded.getString("InterviewFence"));
        JSONObject state = upgraded.getJSONObject("data-adaptor-state");
        // The legacy top-level "instance-mapping" is moved into the data-adaptor-state object,
        // next to the keys that object already held.
        assertEquals("<entity-instance-mappings/>", state.getString("instance-mapping"));
        assertEquals("42", state.getString("__#RNINST#__global#global"));

        JSONObject current = new JSONObject();
        current.put("product-version", "12.2.9");
        // A product-version of 12.2.9 means no upgrade is needed, so the same object is returned
        // rather than a copy.
        assertSame(current, CheckpointUtils.upgradeApplicationData(current));
    }

    @Test
    public void serializedCheckpointDataMayOnlyHoldProductAndCoreClasses() throws Exception
    {
        JSONObject old = new JSONObject();
        // A File array is not a permitted class, so reading it back fails and surfaces as a
        // RuntimeException whose cause is InvalidClassException.
        old.put("DataAdapterContext", serialized(new File[] {new File("checkpoint.dat")}));
        // Even with a product-version present, 12.2.8 is still treated as old and goes through the
        // upgrade.
        old.put("product-version", "12.2.8");
        try
        {
            CheckpointUtils.upgradeApplicationData(old);
            fail();
        }
        catch (RuntimeException ex)
        {
            assertTrue(String.valueOf(ex.getCause()), ex.getCause() instanceof InvalidClassException);
        }
    }

    @Test
    public void coreApplicationDataIsWritten()
    {
        JSONObject appData = new JSONObject();
        // A null fence is written as an explicit JSON null rather than being left out.
        CheckpointUtils.writeCoreAppData(appData, Arrays.asList("s1", "s2"), null);

        assertEquals(Version.VERSION_ID, appData.getString("product-version"));
        assertTrue(appData.isNull("InterviewFence"));
        assertEquals("s2", appData.getJSONArray("visited-screens").getString(1));
    }
}
