package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving {@link HubRuntimeDataServiceChangeEvent}.
 *
 * @see HubRuntimeDataServiceChangeEvent
 * @see HubRuntimeMonitor
 *
 * @protection protected hub [*]
 */
public interface HubRuntimeDataServiceChangeListener extends EventListener {

    /**
     * Called once per data service change, with the kind of change given by the event type.
     */
    public void notify(HubRuntimeDataServiceChangeEvent event);
}
