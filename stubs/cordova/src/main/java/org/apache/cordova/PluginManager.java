// Stand-in for Cordova's plugin host (org.apache.cordova.PluginManager): reads each plugin's
// plugin.xml, whose Android <feature> names the service and its class (param "android-package"),
// makes a plugin on its first call, and runs the page's calls "service.action(args)" on it.
package org.apache.cordova;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, String> pluginClassNames = new LinkedHashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    /** Adds the services that a plugin.xml declares for the Android platform. */
    public void addPluginXml(InputStream pluginXml) throws IOException {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml);
        } catch (Exception e) {
            throw new IOException("Unreadable plugin.xml", e);
        }
        NodeList platforms = document.getElementsByTagName("platform");
        for (int i = 0; i < platforms.getLength(); i++) {
            Element platform = (Element) platforms.item(i);
            if (!"android".equals(platform.getAttribute("name"))) {
                continue;
            }
            NodeList features = platform.getElementsByTagName("feature");
            for (int j = 0; j < features.getLength(); j++) {
                Element feature = (Element) features.item(j);
                NodeList params = feature.getElementsByTagName("param");
                for (int k = 0; k < params.getLength(); k++) {
                    Element param = (Element) params.item(k);
                    // Only android-package is read; a feature's onload param, which has Cordova
                    // make the plugin at startup, is ignored, so each plugin here is made on its
                    // first call.
                    if ("android-package".equals(param.getAttribute("name"))) {
                        pluginClassNames.put(feature.getAttribute("name"), param.getAttribute("value"));
                    }
                }
            }
        }
    }

    /** The plugin serving a service, made and initialized on first use; null when none can be. */
    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && pluginClassNames.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(pluginClassNames.get(service))
                        .getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Cannot make plugin " + pluginClassNames.get(service), e);
                return null;
            }
            plugin.initialize(cordova, webView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /** Runs a call from the page; its results go to the web view under callbackId. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            // Exceptions other than JSONException leave exec here, where Cordova sends the page an
            // ERROR result; Cordova's JSON_EXCEPTION carries its fixed status text, not the
            // parser's message.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
    }
}
