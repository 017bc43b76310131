// Stand-in for Cordova's PermissionHelper (org.apache.cordova.PermissionHelper): permission checks
// and requests of a plugin, made through its CordovaInterface.
package org.apache.cordova;

public class PermissionHelper {

    public static void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        plugin.cordova.requestPermissions(plugin, requestCode, permissions);
    }

    public static boolean hasPermission(CordovaPlugin plugin, String permission) {
        return plugin.cordova.hasPermission(permission);
    }
}
