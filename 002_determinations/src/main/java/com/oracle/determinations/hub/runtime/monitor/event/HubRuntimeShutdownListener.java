package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * Listener for receiving the Hub runtime shutdown event
 */
public interface HubRuntimeShutdownListener {

    /**
     * Called when the Hub runtime shuts down.
     */
    public void shutdown();
}
