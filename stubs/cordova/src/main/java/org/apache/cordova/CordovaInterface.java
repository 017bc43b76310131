// Stand-in for Cordova's CordovaInterface (org.apache.cordova.CordovaInterface): what a plugin gets
// from its host, the Android activity and the permission requests made through it.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();

    /** Asks Android for the permissions; the answer goes to the plugin's onRequestPermissionResult. */
    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    boolean hasPermission(String permission);
}
