package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.Property;

/**
 * A event describing a set of changes to the Hub Properties stored in the database.
 */
public class HubRuntimePropertiesChangeEvent {

    /**
     * A changeset of Properties that have changed
     */
    private final Property[] properties;

    /**
     * The varargs array is stored without copying, so changes made to a caller's array show
     * through.
     */
    public HubRuntimePropertiesChangeEvent(Property... properties) {
        this.properties = properties;
    }

    /**
     * Returns the internal array itself, so a listener changing it affects every other listener.
     */
    public final Property[] getProperties() {
        return properties;
    }

    /**
     * @protection protected hub [*]
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("HubRuntimePropertiesChangeEvent {");
        // An empty change set prints as "HubRuntimePropertiesChangeEvent { }"; a null array would
        // throw here.
        for (Property p : properties) {
            sb.append(" ").append(p);
        }
        sb.append(" }");
        return sb.toString();
    }

}
