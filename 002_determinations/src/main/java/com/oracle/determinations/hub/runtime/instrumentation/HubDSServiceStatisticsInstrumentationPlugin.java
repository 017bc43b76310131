/*
 * Reports assess and answer service requests to the session statistics logger, one
 * start-new-session record per request. A single plug-in instance serves the servlet. It keeps no
 * per-request state, because both the function type and the rulebase come from each event. The
 * function type is found by event class, and the rulebase comes from the service event itself.
 * Both are passed to the shared logEvent path.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessRequestEvent;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessRequestEvent;
import com.oracle.determinations.server.instrumentation.ServiceInstrumentationEvent;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.DSServletInstrumentationRegisterArgs;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HubDSServiceStatisticsInstrumentationPlugin  extends HubSessionStatisticsInstrumentationPlugin implements DSServletInstrumentationPlugin {

    private static final Logger LOGGER = Logger.getLogger(HubDSServiceStatisticsInstrumentationPlugin.class);

    private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;
    private static final String PRODUCT_VERSION = Version.VERSION_ID;
    
    /**
     * Both request kinds become a start-new-session record, so every assess or answer call counts
     * as one session.
     */
    private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS;
    
    static {
        LOGGABLE_EVENTS = new HashMap<>();
        LOGGABLE_EVENTS.put(AssessServiceProcessRequestEvent.class, HubStartNewSessionStatisticsEvent.class);
        LOGGABLE_EVENTS.put(AnswerServiceProcessRequestEvent.class, HubStartNewSessionStatisticsEvent.class);
    }
    
    /**
     * This map has the same keys as LOGGABLE_EVENTS. Any other service event class gets a null
     * function type here, but logEvent discards it anyway because its statistics class is also
     * null.
     */
    private static final Map<Class<? extends InstrumentationEvent>, SessionFunctionType> PRODUCT_FUNCTIONS_BY_EVENT_CLASS;
    
    static {
        PRODUCT_FUNCTIONS_BY_EVENT_CLASS = new HashMap<>();
        PRODUCT_FUNCTIONS_BY_EVENT_CLASS.put(AssessServiceProcessRequestEvent.class, SessionFunctionType.ASSESS);
        PRODUCT_FUNCTIONS_BY_EVENT_CLASS.put(AnswerServiceProcessRequestEvent.class, SessionFunctionType.ANSWER);
    }

    public HubDSServiceStatisticsInstrumentationPlugin() {
        super(PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS);
    }

    /**
     * The register arguments are not used, and each call returns a new, stateless instance.
     */
    @Override
    public DSServletInstrumentationPlugin getInstance(DSServletInstrumentationRegisterArgs args) {
        LOGGER.info("Initialising DSServlet plug-in");
        HubDSServiceStatisticsInstrumentationPlugin instance = new HubDSServiceStatisticsInstrumentationPlugin();
        return instance;
    }

    
    /**
     * Lookups use the event's exact runtime class, so a subclass of a mapped event gets neither a
     * function type nor a record.
     */
    @Override
    public void log(Object sender, InstrumentationEvent instrumentationEvent) {
        if (instrumentationEvent instanceof ServiceInstrumentationEvent) {
            SessionFunctionType functionType = PRODUCT_FUNCTIONS_BY_EVENT_CLASS.get(instrumentationEvent.getClass());
            // The rulebase travels on the request event itself, because this plug-in has no
            // context of its own to read it from.
            InterviewRulebase rulebase = ((ServiceInstrumentationEvent)instrumentationEvent).getRulebase();
            logEvent(functionType, rulebase, instrumentationEvent);            
        }
    }
}
