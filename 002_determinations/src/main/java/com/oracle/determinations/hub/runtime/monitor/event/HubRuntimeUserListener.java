package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * Listener for receiving {@link HubRuntimeUserEvent}.
 *
 * @see HubRuntimeUserEvent
 * @see HubRuntimeMonitor
 *
 * @protection protected hub [*]
 */
public interface HubRuntimeUserListener {

    /**
     * Receives a user change signal with no payload.
     */
    public void notify(HubRuntimeUserEvent event);
}
