package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving the HubRuntimeMonitor heartbeat at regular intervals.
 */
public interface HubRuntimeMonitorHeartbeatListener extends EventListener {

    /**
     * Called with a new timestamped event at each beat.
     */
    public void notify(HubRuntimeMonitorHeartbeatEvent event);

}
