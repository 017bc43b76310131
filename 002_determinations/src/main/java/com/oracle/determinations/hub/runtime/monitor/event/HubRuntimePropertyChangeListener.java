package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving {@link HubRuntimePropertyChangeEvent}.
 *
 * @see HubRuntimePropertyChangeEvent
 * @see HubRuntimeMonitor
 *
 * @protection protected hub [*]
 */
public interface HubRuntimePropertyChangeListener extends EventListener {

    /**
     * Called once for each single property change.
     */
    public void notify(HubRuntimePropertyChangeEvent event);
}
