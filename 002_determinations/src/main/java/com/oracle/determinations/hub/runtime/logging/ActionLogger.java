package com.oracle.determinations.hub.runtime.logging;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.util.json.JSONObject;

/**
 * The logging API interface. Defines services for logging and retrieving client-side logging script
 */
public interface ActionLogger { 

    // Used within HTML contents to signal where log script should be injected
    public static final String LOG_SCRIPT_SIGNAL="<!-- Log Script -->";

    /**
     * Checks whether ActionLogger is enabled
     *
     * @return true if ActionLogger is enabled
     * @protection Protected hub - [* available in all cases]
     */
    public boolean isEnabled();

    /**
     * Checks whether log-script should be part of decisions response
     * @return true if the log-script is required
     * @protection Protected hub - [* available in all cases]
     */
    public boolean isClientLoggingScriptRequired();

    /**
     * Logs action based on passed logging context information.
     * @param record - collected decision request/response info
     * @see LogRecord
     * @exception com.oracle.determinations.hub.exception.HubRuntimeException if underlying connection is not available or ActionLogger is not enabled
     * @protection Protected hub - [* available in all cases]
     */
    public void logAction(LogRecord record) throws HubRuntimeException;

    /**
     * Performs ACS Enagagement operation
     * @param screenName - part of logging URL to be returned
     * @param userName - User name to be used for log in ACS
     * @return JSONObject of ACS engagement request with all required parameters to make further web proxy call
     * @see JSONObject
     * @exception com.oracle.determinations.hub.exception.HubRuntimeException if ActionLogger is not properly initialized or incoming parameters are not correct
     * @protection Protected hub - [* available in all cases]
     */
    public JSONObject generateClientLoggingObject(String screenName, String userName) throws HubRuntimeException;
     

    /**
     * Get ACS (Answers Cloud Service) engagement URL. This URL is to be used for getting '.acssid' cookie information and check ACS engagement call success status for further proxying client's
     * log call to ACS. 
     *
     * @return String - ACS engagment URL
     * @exception com.oracle.determinations.hub.exception.HubRuntimeException if ActionLogger is not properly initialized
     * @protection Protected hub - [* available in all cases]
     */
    public String generateACSEngagementURL() throws HubRuntimeException;

    /**
     * Get ACS (Answers Cloud Service) log URL. This URL is to be used for web proxy call to ACS
     *
     * @return String - ACS logging URL
     * @exception com.oracle.determinations.hub.exception.HubRuntimeException if ActionLogger is not properly initialized
     * @protection Protected hub - [* available in all cases]
     */
    public String generateACSLoggingURL() throws HubRuntimeException;

    /**
     * Generates client-logging.js script content.
     * To make client-side logging work transparently, this script must be injected into every page contents before sending it to the client.
     *
     * @param screenName - part of logging URL to be returned
     * @param userName - User name to be used for log in ACS
     * @return String - script in JavaScript format as a Java String
     * @exception com.oracle.determinations.hub.exception.HubRuntimeException if ActionLogger is not properly initialized
     * @protection Protected hub - [* available in all cases]
     */
    public String generateClientLoggingScript(String screenName, String userName) throws HubRuntimeException;

    /**
     * Shut down logging
     * Required for correctly shutting down underlying connectors, etc.
     * @protection Protected hub - [* available in all cases]
     */
    public void shutdown();
    
}
