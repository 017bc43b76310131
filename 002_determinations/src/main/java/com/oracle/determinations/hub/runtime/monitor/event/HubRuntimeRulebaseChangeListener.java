package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving {@link HubRuntimeRulebaseChangeEvent}.
 *
 * @see HubRuntimeRulebaseChangeEvent
 * @see HubRuntimeMonitor
 *
 * @protection protected hub [*]
 */
public interface HubRuntimeRulebaseChangeListener extends EventListener {

    /**
     * The event is sent against the full set of active rulebases rather than a single one
     */
    public void notify(HubRuntimeRulebaseChangeEventSet events);

    /**
     * Marks the listeners that take part in compatibility handling, as opposed to plain rulebase
     * changes.
     */
    public boolean isCompatibilityListener();
}
