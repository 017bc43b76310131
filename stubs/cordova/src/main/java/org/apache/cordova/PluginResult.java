// Stand-in for Cordova's PluginResult (org.apache.cordova.PluginResult): a status with an optional
// message (text or JSON) that a plugin sends to the page.
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        NO_RESULT,
        OK,
        ILLEGAL_ACCESS_EXCEPTION,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final Status status;
    private final Object message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        // A bare status carries no message here, while Cordova's constructor fills in the status's
        // standard text.
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    /** True keeps the page's callback open for more results of the same call. */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    /** The message as sent to the page: text, JSON text, or null when there is none. */
    public String getMessage() {
        return message == null ? null : message.toString();
    }
}
