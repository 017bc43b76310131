/*
 * Test host for plugin tests. It starts a Robolectric activity, builds a PluginManager that
 * reports its results to this object, and loads the three plugin.xml resources into that manager.
 * It then records every plugin result along with its callback id. Tests can read results by
 * callback id at once, or use awaitResults to wait for results sent later from other threads.
 */
package org.apache.cordova;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host side of a test: an Android activity, the Cordova stand-in's plugin manager joined to the
 * three plugins through their plugin.xml files, and a web view that keeps every result it is sent.
 */
public class CordovaHost implements CordovaWebView {

    private static final String[] PLUGIN_XMLS = {
        "/cordova-plugins/customintent/plugin.xml",
        "/cordova-plugins/geolocation-play-services/plugin.xml",
        "/cordova-plugins/geolocation-play-services-v2/plugin.xml"
    };

    public final Activity activity;
    public final CordovaInterfaceImpl cordova;
    public final PluginManager pluginManager;
    /**
     * These are parallel lists: entry i of callbackIds belongs to entry i of results. Both lists
     * change only under this object's lock.
     */
    private final List<String> callbackIds = new ArrayList<String>();
    private final List<PluginResult> results = new ArrayList<PluginResult>();

    public CordovaHost() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        pluginManager = new PluginManager(this, cordova);
        for (String pluginXml : PLUGIN_XMLS) {
            // Each resource stream is closed after it is loaded, even if loading throws.
            try (InputStream in = CordovaHost.class.getResourceAsStream(pluginXml)) {
                pluginManager.addPluginXml(in);
            }
        }
    }

    @Override
    public synchronized void sendPluginResult(PluginResult result, String callbackId) {
        callbackIds.add(callbackId);
        results.add(result);
        // Wakes any thread blocked in awaitResults so it can count again.
        notifyAll();
    }

    /** The results sent so far for a callback id, in order. */
    public synchronized List<PluginResult> results(String callbackId) {
        List<PluginResult> found = new ArrayList<PluginResult>();
        for (int i = 0; i < results.size(); i++) {
            if (callbackIds.get(i).equals(callbackId)) {
                found.add(results.get(i));
            }
        }
        return found;
    }

    /** Waits up to timeoutMillis for a callback id to have count results (for results sent from timers). */
    public synchronized List<PluginResult> awaitResults(String callbackId, int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (results(callbackId).size() < count && System.currentTimeMillis() < end) {
            // wait releases the lock so sendPluginResult can add results meanwhile. The timeout is
            // at least 1 ms because wait(0) would wait with no limit. On timeout, the results so
            // far are returned, which may be fewer than count.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return results(callbackId);
    }
}
