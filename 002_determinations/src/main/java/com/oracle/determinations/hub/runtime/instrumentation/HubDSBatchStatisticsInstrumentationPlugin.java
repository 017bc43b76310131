/*
 * Counts batch cases as sessions and reports them to the session statistics logger. The register
 * hook builds a fresh plug-in for each batch context, and that copy holds the context, the block
 * size and a running case counter. Each prepared-case event raises the counter. The first case of
 * each block of casesPerSession cases is passed to the shared logEvent path as a start-new-session
 * record for the batch's interview rulebase.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubStartNewSessionStatisticsEvent;
import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HubDSBatchStatisticsInstrumentationPlugin  extends HubSessionStatisticsInstrumentationPlugin  implements BatchContextInstrumentationPlugin  {

    private static final Logger LOGGER = Logger.getLogger(HubDSBatchStatisticsInstrumentationPlugin.class);
        
    private static final SessionProductType PRODUCT_TYPE = SessionProductType.DETERMINATIONS_SERVER;
    private static final String PRODUCT_VERSION = Version.VERSION_ID;
    private static final SessionFunctionType FUNCTION_TYPE = SessionFunctionType.BATCH;
    
    /**
     * Only prepared-case events lead to a statistics record, and each becomes a start-new-session
     * event. logEvent drops any event class that is missing from this map.
     */
    private static final Map<Class<? extends InstrumentationEvent>, Class<? extends HubSessionStatisticsEvent>> LOGGABLE_EVENTS;
    
    static {
        LOGGABLE_EVENTS = new HashMap<>();
        LOGGABLE_EVENTS.put(BatchContextCasePreparedEvent.class, HubStartNewSessionStatisticsEvent.class);
    }

    private BatchContext batchContext = null;
    /**
     * These defaults stay in place only on an instance that initialise has not configured.
     * casesPerSession must be positive, because log takes a modulo by it and zero would throw
     * ArithmeticException.
     */
    private int casesPerSession = 25;
    private int caseCount = 0;
    
    public HubDSBatchStatisticsInstrumentationPlugin() {
        super(PRODUCT_TYPE, PRODUCT_VERSION, LOGGABLE_EVENTS);
    }

    /**
     * Returns a new configured instance instead of this one, so each batch context keeps its own
     * counter. The block size is read from the logger singleton's current properties, and a logger
     * that cannot start is rethrown as an unchecked exception.
     */
    @Override
    public BatchContextInstrumentationPlugin getInstance(BatchContextInstrumentationRegisterArgs args) {
        try {
            LOGGER.info("Initialising batch context plug-in");
            HubDSBatchStatisticsInstrumentationPlugin instance = new HubDSBatchStatisticsInstrumentationPlugin();
            instance.initialise(args.getBatchContext(), HubSessionStatisticsLogger.getInstance().getProperties().getBatchCasesPerSession());
            return instance;
        }
        catch (HubRuntimeException ex) {
            LOGGER.error("Could not initialise " + HubSessionStatisticsLogger.class.getSimpleName() + " for new instance", ex);
            throw new RuntimeException("Could not initialise " + HubSessionStatisticsLogger.class.getSimpleName() + " for new instance", ex);
        }
    }

    /**
     * Resetting caseCount starts the session numbering for this batch from its first case.
     */
    private void initialise(BatchContext batchContext, int casesPerSession) {
        this.batchContext = batchContext;
        this.casesPerSession = casesPerSession;
        caseCount = 0;
    }
    
    /**
     * Non-case events are ignored and do not move the counter. With casesPerSession 25, cases 1,
     * 26 and 51 each log a session, so a 60-case batch records three sessions.
     */
    @Override
    public void log(Object sender, InstrumentationEvent instrumentationEvent) {
        if (instrumentationEvent instanceof BatchContextCasePreparedEvent) {
            ++caseCount;
            // one session is counted for the first case of every block of casesPerSession cases
            if ((caseCount - 1) % casesPerSession == 0) {
                logEvent(FUNCTION_TYPE, batchContext.getInterviewRulebase(), instrumentationEvent);
            }
        }
    }
}
