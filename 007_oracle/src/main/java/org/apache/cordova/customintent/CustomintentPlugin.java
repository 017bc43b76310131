/*
 * A Cordova plugin that routes each JavaScript call by action name, through reflection, to a
 * method here taking the options array and callback. startActivityForSynopsis reads a file path
 * from the first option, launches one fixed external activity with it as an extra, and sends the
 * path back.
 */
package org.apache.cordova.customintent;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class CustomintentPlugin extends CordovaPlugin {
    private static final String pluginName = "CustomintentPlugin";

    @Override
    public void pluginInitialize() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        // Returning null gives no opinion, leaving the choice to other plugins or the default
        // policy.
        return null;
    }

    @Override
    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        return null;
    }

    @Override
    public boolean execute(String action, JSONArray options, CallbackContext callbackContext) {
        Log.d(pluginName, "CustomintentPlugin called with options: " + options);

        // Dispatch the action to the declared method of the same name
        Method method = null;
        Class[] paramTypes = new Class[]{JSONArray.class, CallbackContext.class};
        try {
            // Only methods declared on this class with exactly (JSONArray, CallbackContext) match;
            // an unknown action throws NoSuchMethodException, caught below.
            method = this.getClass().getDeclaredMethod(action, paramTypes);
            method.invoke(this, new Object[]{options, callbackContext});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True is returned even when no method matched, so Cordova sends no invalid-action error
        // of its own.
        return true;
    }

    public boolean startActivityForSynopsis(JSONArray options, CallbackContext callbackContext) {
        try {
            // Empty options make getString throw, reaching the catch below.
            String filePath = options.getString(0);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The explicit component targets only that activity; if it is absent, startActivity
            // throws and the catch reports failure.
            intent.setComponent(new ComponentName("com.oracle.lens","com.oracle.lens.activities.MainActivity"));
            intent.putExtra("filePath", filePath);
            cordova.getActivity().startActivity(intent);

            PluginResult result = new PluginResult(PluginResult.Status.OK, filePath);
            callbackContext.sendPluginResult(result);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("startActivityForSynopsis", Arrays.toString(e.getStackTrace()));
            // Failures report INVALID_ACTION without a message.
            PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            callbackContext.sendPluginResult(result);
            return false;
        }
    }
}
