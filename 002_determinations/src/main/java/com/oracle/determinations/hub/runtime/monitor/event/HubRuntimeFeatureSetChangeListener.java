package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving {@link HubRuntimeFeatureSetChangeEvent}.
 *
 * @see HubRuntimeFeatureSetChangeEvent
 * @see HubRuntimeMonitor
 *
 */
public interface HubRuntimeFeatureSetChangeListener extends EventListener {

    /**
     * Receives the full current feature set on each change.
     */
    public void notify(HubRuntimeFeatureSetChangeEvent event);
}
