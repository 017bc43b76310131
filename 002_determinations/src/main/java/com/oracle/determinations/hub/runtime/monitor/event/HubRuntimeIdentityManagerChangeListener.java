package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * Listener for receiving {@link HubRuntimeIdentityManagerChangeEvent}.
 */
public interface HubRuntimeIdentityManagerChangeListener {

    /**
     * Receives the current identity management settings.
     */
    public void notify(HubRuntimeIdentityManagerChangeEvent event);

}
