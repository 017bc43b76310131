package com.oracle.determinations.hub.runtime.logging;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.util.json.JSONObject;

import java.util.List;

/**
 * Class implementing ActionLogger API functionality under no circumstances: it either logs nothing or returns nothing
 */
public class NullActionLogger implements ActionLogger {

    /**
     * @inheritDoc
     * @return false
     * @see {@link ActionLogger#isEnabled()}
     */
    @Override
    public boolean isEnabled(){
        // Always false, so callers that check this first skip logging and script injection
        // entirely.
        return false;
    }

    /**
     * @inheritDoc
     * @return false
     * @see {@link ActionLogger#isClientLoggingScriptRequired()}
     */
    @Override
    public boolean isClientLoggingScriptRequired() {
        // Always false, so no log script is ever requested for this logger.
        return false;
    }

    /**
     * Nop
     * @inheritDoc
     * @see {@link ActionLogger#logAction(LogRecord)}
     */
    @Override
    public void logAction(LogRecord record) throws HubRuntimeException {
        // Does nothing
    }

    /**
     * Nop
     */
    public void logActions(List<LogRecord> record) throws HubRuntimeException {
        // Does nothing
    }


    /**
     * @return null
     * @inheritDoc
     * @see {@link ActionLogger#generateClientLoggingScript(String, String)}
     */
    @Override
    public String generateClientLoggingScript(String screenName, String userName) throws HubRuntimeException {
        // Callers must handle a null script, since this logger never produces one.
        return null;
    }

    /**
     * Nop
     * @inheritDoc
     * @see {@link ActionLogger#shutdown()}
     */
    @Override
    public void shutdown() {
        // Does nothing
    }

    /**
     * @return null
     * @inheritDoc
     * @see {@link ActionLogger#generateClientLoggingObject(String, String)}
     */
    @Override
    public JSONObject generateClientLoggingObject(String sessionId, String screenName) throws HubRuntimeException{
        // Parameter names here differ from the interface order (screenName, userName), but both
        // are ignored and null is always returned.
        return null;
    }

    /**
     * @return null
     * @inheritDoc
     * @see {@link ActionLogger#generateACSEngagementURL()}
     */
    @Override
    public String generateACSEngagementURL() throws HubRuntimeException{
        // No engagement URL exists without a real logger, so null is returned rather than an
        // exception being thrown.
        return null;
    }

    /**
     * @return null
     * @inheritDoc
     * @see {@link ActionLogger#generateACSLoggingURL()}
     */
    @Override
    public String generateACSLoggingURL() throws HubRuntimeException{
        return null;
    }
}
