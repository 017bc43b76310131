// Stand-in for Cordova's web view (org.apache.cordova.CordovaWebView): the page side that receives
// the plugins' results for a callback id.
package org.apache.cordova;

public interface CordovaWebView {

    /** Hands a plugin's result to the page's callback of that id. */
    void sendPluginResult(PluginResult result, String callbackId);
}
