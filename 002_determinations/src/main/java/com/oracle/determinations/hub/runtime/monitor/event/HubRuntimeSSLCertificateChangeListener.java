package com.oracle.determinations.hub.runtime.monitor.event;

import java.util.EventListener;

/**
 * Listener for receiving {@link HubRuntimeSSLCertificateChangeEvent}.
 * The listener is descriptor-specific.
 *
 */
public interface HubRuntimeSSLCertificateChangeListener extends EventListener {

    /**
     * Receives a signal that a data service's truststore changed.
     */
    void notify(HubRuntimeSSLCertificateChangeEvent event);
}
