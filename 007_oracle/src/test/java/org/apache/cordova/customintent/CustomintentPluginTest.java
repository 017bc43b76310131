/*
 * Runs CustomintentPlugin's startActivityForSynopsis through the plugin manager of a fresh
 * CordovaHost for each test. Each test checks the activity start that Robolectric recorded and the
 * single plugin result sent to callback cb1.
 */
package org.apache.cordova.customintent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomintentPluginTest {

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    @Test
    public void startActivityForSynopsisStartsTheViewerWithTheFilePath() {
        // The arguments are a JSON array string. Its first element is the file path, which the
        // started intent carries as filePath and the OK result echoes as its message.
        host.pluginManager.exec("CustomintentPlugin", "startActivityForSynopsis", "cb1", "[\"/sdcard/Download/synopsis.pdf\"]");

        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.oracle.lens", started.getComponent().getPackageName());
        assertEquals("com.oracle.lens.activities.MainActivity", started.getComponent().getClassName());
        assertEquals("/sdcard/Download/synopsis.pdf", started.getStringExtra("filePath"));
        List<PluginResult> results = host.results("cb1");
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
        assertEquals("/sdcard/Download/synopsis.pdf", results.get(0).getMessage());
    }

    @Test
    public void startActivityForSynopsisWithoutAPathStartsNothingAndAnswersInvalidAction() {
        // An empty array gives no path, so no activity may be started and the one result must be
        // INVALID_ACTION.
        host.pluginManager.exec("CustomintentPlugin", "startActivityForSynopsis", "cb1", "[]");

        assertNull(shadowOf(host.activity).getNextStartedActivity());
        List<PluginResult> results = host.results("cb1");
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.INVALID_ACTION, results.get(0).getStatus());
    }
}
