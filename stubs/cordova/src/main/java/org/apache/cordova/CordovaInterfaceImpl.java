// Stand-in for Cordova's CordovaInterfaceImpl (org.apache.cordova.CordovaInterfaceImpl): the host
// side of CordovaInterface over one Android activity. The activity passes its
// onRequestPermissionsResult here, and the answer is delivered to the plugin that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class CordovaInterfaceImpl implements CordovaInterface {

    private final Activity activity;
    private final Map<Integer, CordovaPlugin> permissionRequests = new HashMap<Integer, CordovaPlugin>();

    public CordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // Requests are keyed by the plugin's own code, so a pending request with the same code is
        // replaced; Cordova's host maps each request to a fresh code.
        permissionRequests.put(requestCode, plugin);
        activity.requestPermissions(permissions, requestCode);
    }

    @Override
    public boolean hasPermission(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Called by the activity with Android's answer to a request made by requestPermissions. */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        CordovaPlugin plugin = permissionRequests.remove(requestCode);
        if (plugin != null) {
            plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
