/*
 * Pairs one Property with a change type, and can render itself as text for logging by turning that
 * type into a word.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.Property;

/**
 * A event describing the state of {@link Property} data stored in the database.
 */
public class HubRuntimePropertyChangeEvent {

    /**
     * These codes are what getEventName recognises; the constructor accepts any int, and others
     * are reported as "unknown".
     */
    public static final int EVENT_NEW = 1;
    public static final int EVENT_REMOVED = 2;
    public static final int EVENT_UPDATED = 3;

    /**
     * The property being changed.
     */
    private final Property property;

    /**
     * The type of change (as per the EVENT_* constants)
     */
    private final int eventType;

    public HubRuntimePropertyChangeEvent(Property property, int eventType) {
        this.property = property;
        this.eventType = eventType;
    }


    public final Property getProperty() {
        return property;
    }


    public final int getEventType() {
        return eventType;
    }


    /**
     * @protection protected hub [*]
     */
    @Override
    public String toString() {
        // Uses the Property's own toString, so the output is only as readable as that method.
        StringBuffer sb = new StringBuffer();
        sb.append("HubRuntimePropertyChangeEvent { ");
        sb.append("property = ").append(property);
        sb.append(", eventType = ").append(getEventName(eventType));
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Maps a type code to its name: for example 2 gives "removed", while 0 or 4 fall to the
     * default and give "unknown".
     */
    public static String getEventName(int eventType) {
        switch (eventType) {
            case EVENT_NEW:
                return "new";
            case EVENT_REMOVED:
                return "removed";
            case EVENT_UPDATED:
                return "updated";
            default:
                return "unknown";
        }
    }

}
