/*
 * Carries what every statistics event needs: the plugin that holds the session id, the product and
 * function, the rulebase name and version, the raw instrumentation event and the time it happened.
 * initialise fills all of these and must run before process(), because subclasses call getPlugin()
 * and getEventDate() without checking for null. The statistics service is looked up on each use
 * instead of being kept in a field.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.HubSessionStatisticsInstrumentationPlugin;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.Date;

/**
 * A usage-statistics event taken from one instrumentation event of a session. It is built by a
 * statistics plugin (through its public no-argument constructor and {@link #initialise}), queued by
 * HubSessionStatisticsLogger, and written to the hub later by {@link #process()}. The time of the
 * event is taken when it is initialised, not when it is processed.
 */
public abstract class HubSessionStatisticsEvent {

    /**
     * Shared with the other events of the same session: the start event writes the session id into
     * it, and screen events read it back.
     */
    private HubSessionStatisticsInstrumentationPlugin plugin;
    private SessionProductType productType;
    private String productVersion;
    private SessionFunctionType functionType;
    private String rulebaseName;
    private Integer rulebaseVersion;
    /**
     * Subclasses cast this to the one event type they handle.
     */
    private InstrumentationEvent instrumentationEvent;
    private Date eventDate;

    public void initialise(HubSessionStatisticsInstrumentationPlugin plugin, SessionProductType productType,
            String productVersion, SessionFunctionType functionType, String rulebaseName, Integer rulebaseVersion,
            InstrumentationEvent instrumentationEvent) {
        this.plugin = plugin;
        this.productType = productType;
        this.productVersion = productVersion;
        this.functionType = functionType;
        this.rulebaseName = rulebaseName;
        this.rulebaseVersion = rulebaseVersion;
        this.instrumentationEvent = instrumentationEvent;
        // Every entry, exit, submit and duration time that this event sets later uses this value,
        // however long the event waits in the queue.
        this.eventDate = new Date();
    }

    /**
     * Writes this event to the hub's session statistics.
     */
    public abstract void process() throws HubServiceException;

    protected StatisticsService getStatisticsService() {
        // Fetched on every call, so nothing is cached between events.
        return ServiceLocator.getInstance().getStatisticsService();
    }

    public HubSessionStatisticsInstrumentationPlugin getPlugin() {
        return plugin;
    }

    public SessionProductType getProductType() {
        return productType;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public SessionFunctionType getFunctionType() {
        return functionType;
    }

    public String getRulebaseName() {
        return rulebaseName;
    }

    /**
     * The deployment version number the rulebase came from, or null when not known.
     */
    public Integer getRulebaseVersion() {
        return rulebaseVersion;
    }

    public InstrumentationEvent getInstrumentationEvent() {
        return instrumentationEvent;
    }

    public Date getEventDate() {
        return eventDate;
    }

    @Override
    public String toString() {
        // Leaves out the plugin, the raw event and the event time.
        return getClass().getSimpleName() + " { rulebase = '" + rulebaseName + "' v" + rulebaseVersion
                + ", product = " + productType + " " + productVersion + ", function = " + functionType + " }";
    }
}
