// Stand-in for Cordova's CallbackContext (org.apache.cordova.CallbackContext): a plugin's way back to
// the page's callback for one call.
package org.apache.cordova;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        // Every result is passed on, while Cordova's CallbackContext drops any sent after a result
        // without keepCallback.
        webView.sendPluginResult(pluginResult, callbackId);
    }
}
