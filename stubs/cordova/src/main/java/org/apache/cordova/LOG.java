// Stand-in for Cordova's logger (org.apache.cordova.LOG): writes to Android's log.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String message) {
        // Writes at every level, while Cordova's logger drops debug messages below its set level,
        // which is ERROR unless changed.
        Log.d(tag, message);
    }
}
