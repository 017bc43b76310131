// Stand-in for Cordova's plugin base class (org.apache.cordova.CordovaPlugin): the members the
// host calls on a plugin, with the do-nothing defaults a plugin may override.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    /** Called once by the host after the plugin is made. */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The fields are set here, so a plugin overriding initialize must call super; Cordova sets
        // them before initialize, whose default body is empty.
        this.cordova = cordova;
        this.webView = webView;
        pluginInitialize();
    }

    protected void pluginInitialize() {
    }

    /**
     * Runs an action sent from the page. Returns false when the action is unknown, and the host then
     * reports INVALID_ACTION.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

    /** Null leaves the decision to other plugins and the host's default. */
    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    public Boolean shouldOpenExternalUrl(String url) {
        return null;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
    }
}
