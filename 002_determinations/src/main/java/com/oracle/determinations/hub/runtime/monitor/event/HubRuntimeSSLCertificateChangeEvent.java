package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.DataServiceMeta;

/**
 * A event describing the signal for a change to an SSL certificate
 * This is bound to an existing data service. The fact the event is passed is enough to signal the change.
 *
 */
public class HubRuntimeSSLCertificateChangeEvent {

    /**
     * Data service metadata that has had a truststore change
     */
    private final DataServiceMeta dsMeta;

    /**
     * The event carries no certificate data; its arrival alone signals the change.
     */
    public HubRuntimeSSLCertificateChangeEvent(DataServiceMeta dsMeta){
        this.dsMeta = dsMeta;
    }

    /**
     * Returns the data service metadata setup in the database.
     */
    public DataServiceMeta getDataServiceMeta() {
        return dsMeta;
    }

    @Override
    public String toString() {
        // Uses StringBuilder, unlike the sibling events; the output format is the same.
        StringBuilder sb = new StringBuilder("HubRuntimeSSLCertificateChangeEvent { ");
        sb.append("dsMeta = ").append(dsMeta);
        sb.append(" }");
        return sb.toString();
    }

}
