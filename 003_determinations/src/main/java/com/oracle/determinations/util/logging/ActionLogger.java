package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.json.JSONObject;

/**
 * The usage logging API: logs actions on the server and provides what the client side logging needs.
 */
public interface ActionLogger {

    /** Used within HTML contents to signal where the log script should be injected */
    public static final String LOG_SCRIPT_SIGNAL = "<!-- Log Script -->";

    /** @return true if logging is enabled */
    public boolean isEnabled();

    /** @return true if the client logging script should be part of the responses */
    public boolean isClientLoggingScriptRequired();

    /** Logs one action. */
    public void logAction(LogRecord logRecord);

    /** @return the parameters of the engagement request the client makes before it logs */
    public JSONObject generateClientLoggingObject(String sessionId, String productName);

    /** @return the URL of the engagement call */
    public String generateACSEngagementURL();

    /** @return the URL the client log calls are sent to */
    public String generateACSLoggingURL();

    /** @return the client logging script, to be injected into each page */
    public String generateClientLoggingScript(String sessionId, String productName);

    /** Shuts logging down, flushing what is pending. */
    public void shutdown();
}
