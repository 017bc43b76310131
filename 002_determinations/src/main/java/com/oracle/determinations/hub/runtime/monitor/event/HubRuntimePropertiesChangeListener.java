package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * Listener for receiving {@link HubRuntimePropertiesChangeEvent}.
 *
 * @see HubRuntimePropertiesChangeEvent
 * @see HubRuntimeMonitor
 *
 */
public interface HubRuntimePropertiesChangeListener {

    /**
     * Receives a batch of changed properties in one call.
     */
    public void notify(HubRuntimePropertiesChangeEvent event);
}
