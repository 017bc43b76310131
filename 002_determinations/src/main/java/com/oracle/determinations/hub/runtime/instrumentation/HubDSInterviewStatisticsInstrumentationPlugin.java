/*
 * Reports interview activity to the session statistics logger. The register hook returns a new
 * plug-in bound to one interview context. Each event is forwarded to the shared logEvent path with
 * the INTERVIEW function type and that context's rulebase. The forwarding happens only once the
 * context has an interview session, and logEvent then keeps only the three mapped event classes.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubRenderScreenSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSubmitScreenSessionStatisticsEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextStartNewSessionEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.services.interview.InterviewContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HubDSInterviewStatisticsInstrumentationPlugin extends HubSessionStatisticsInstrumentationPlugin implements InterviewContextInstrumentationPlugin {

    private static final Logger LOGGER = Logger.getLogger(HubDSInterviewStatisticsInstrumentationPlugin.class);

    private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;
    private static final SessionFunctionType FUNCTION_TYPE = SessionFunctionType.INTERVIEW;
    private static final String PRODUCT_VERSION = Version.VERSION_ID;

    /**
     * The bound interview context is set by initialise on the instance that getInstance returns.
     * log reads both the session and the rulebase from it.
     */
    private InterviewContext context = null;

    /**
     * Maps each interview event class to its statistics record: starting a session, rendering a
     * screen and submitting a screen. Other event classes still reach logEvent but produce no
     * record.
     */
    private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS;
    static {
        LOGGABLE_EVENTS = new HashMap<>();
        LOGGABLE_EVENTS.put(InterviewContextStartNewSessionEvent.class, HubStartNewSessionStatisticsEvent.class);
        LOGGABLE_EVENTS.put(InterviewContextRenderScreenEvent.class, HubRenderScreenSessionStatisticsEvent.class);
        LOGGABLE_EVENTS.put(InterviewContextSubmitScreenEvent.class, HubSubmitScreenSessionStatisticsEvent.class);
    }

    public HubDSInterviewStatisticsInstrumentationPlugin() {
        super(PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS);
    }

    /**
     * Each interview context gets its own instance, so the context field is never shared between
     * interviews.
     */
    @Override
    public InterviewContextInstrumentationPlugin getInstance(InterviewContextInstrumentationRegisterArgs args) {
        LOGGER.info("Initialising interview context plug-in");
        HubDSInterviewStatisticsInstrumentationPlugin instance = new HubDSInterviewStatisticsInstrumentationPlugin();
        instance.initialise(args.getInterviewContext());
        return instance;
    }

    private void initialise(InterviewContext context) {
        this.context = context;
    }

    /**
     * The session check comes before any forwarding. Events raised before the context has an
     * interview session are dropped here without a debug line.
     */
    @Override
    public void log(Object sender, InstrumentationEvent instrumentationEvent) {
        // If the context has a session but no rulebase, logEvent also skips the event, because it
        // returns on a null rulebase.
        if (context.getInterviewSession() != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Handling instrumentation event: " + instrumentationEvent.getClass().getName());
            }
            logEvent(FUNCTION_TYPE, context.getInterviewRulebase(), instrumentationEvent);
        }
    }

}
