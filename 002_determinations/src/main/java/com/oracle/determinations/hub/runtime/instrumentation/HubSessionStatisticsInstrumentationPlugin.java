/*
 * Forms the shared base of the statistics plug-ins and turns raw instrumentation events into
 * statistics records. Each subclass fixes the product type, version and event map at construction.
 * Subclasses then call logEvent with a function type and rulebase. logEvent uses the event's
 * runtime class to pick a record class, builds one record, fills in the rulebase name and version,
 * and passes it to the logger singleton for queuing.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class HubSessionStatisticsInstrumentationPlugin  implements InstrumentationPlugin {
    
    private static final Logger LOGGER = Logger.getLogger(HubSessionStatisticsInstrumentationPlugin.class);
    private final SessionProductType productType;
    private final String productVersion;
    /**
     * Keys are matched by exact runtime class. A missing key means the plug-in ignores that event.
     */
    private final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> loggableEventClassMap;
    private Long sessionId = null;
    
    protected HubSessionStatisticsInstrumentationPlugin(SessionProductType productType, String productVersion, Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> loggableEventClassMap) {
        this.productType = productType;
        this.productVersion = productVersion;
        this.loggableEventClassMap = loggableEventClassMap;
    }

    /**
     * Both accessors share the instance lock, so a session id set on one thread is seen by readers
     * on another. Each record receives this plug-in when it is initialised.
     */
    public synchronized Long getSessionId() {
        return sessionId;
    }

    public synchronized void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }
    
    /**
     * Unmapped events and events without a rulebase return quietly. Any failure while building or
     * handing over the record, including logger startup, is logged and rethrown as an unchecked
     * exception to the caller raising the event.
     */
    protected void logEvent(SessionFunctionType functionType, InterviewRulebase rulebase, InstrumentationEvent instrumentationEvent) 
    {
        Class<? extends HubSessionStatisticsEvent> sessionEventClass = loggableEventClassMap.get(instrumentationEvent.getClass());  

        if (sessionEventClass == null || rulebase == null) {
            return;
        }

        try {
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug("Logging instrumentation event in session statistics: " + sessionEventClass.getSimpleName());
            }
            // The record class is created reflectively, so it needs an accessible no-argument
            // constructor, or newInstance throws into the catch below.
            HubSessionStatisticsEvent sessionEvent = sessionEventClass.newInstance();
            sessionEvent.initialise(this, productType, productVersion, functionType, rulebase.getName(), getRulebaseVersion(rulebase), instrumentationEvent);
            HubSessionStatisticsLogger.getInstance().log(sessionEvent);
        } catch (Exception ex) {
            LOGGER.error("Failed to log instrumentation event in session statistics: " + ex.getMessage());
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
     
    /**
     * The version is null when the rulebase has no data source metadata. It is also null when the
     * metadata has no "versionNum" entry or its value is not an Integer.
     */
    private static final Integer getRulebaseVersion(InterviewRulebase rulebase) {
        Integer result = null;
        
        Map<?,?> metaData = rulebase.getDataSourceMetadata();
        if (metaData != null) {
            // A version stored under this key as a Long or as a String yields null, because only
            // an exact Integer is accepted.
            Object value = metaData.get("versionNum");
            if (value instanceof Integer) {
                result = (Integer)value;
            }
        }
        
        return result;
    }
}
