package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.DataServiceMeta;

/**
 * A event describing the state of {@link DataServiceMeta} data stored in the database.
 *
 * @protection protected hub [*]
 */
public class HubRuntimeDataServiceChangeEvent {

    /**
     * These codes match the values in HubRuntimePropertyChangeEvent, but the two sets are separate
     * constants.
     */
    public static final int EVENT_NEW = 1;
    public static final int EVENT_REMOVED = 2;
    public static final int EVENT_UPDATED = 3;

    /**
     * Data service metadata setup in the database.
     */
    private final DataServiceMeta dsMeta;

    /**
     * The type of change (as per the EVENT_* constants)
     */
    private final int eventType;

    /**
     * Constructor.
     *
     * @param dsMeta data service metadata setup in the database
     * @param eventType  the type of change (as per the EVENT_* constants)
     *
     * @protection protected hub [*]
     */
    public HubRuntimeDataServiceChangeEvent(DataServiceMeta dsMeta, int eventType) {
        // No null check is made, so toString prints "null" for a missing dsMeta.
        this.dsMeta = dsMeta;
        this.eventType = eventType;
    }


    public final DataServiceMeta getDataServiceMeta() {
        return dsMeta;
    }


    public final int getEventType() {
        return eventType;
    }


    /**
     * @protection protected hub [*]
     */
    @Override
    public String toString() {
        // getEventName turns the numeric type into a word, for example 2 becomes "removed".
        StringBuffer sb = new StringBuffer();
        sb.append("HubRuntimeDataServiceChangeEvent { ");
        sb.append("dsMeta = ").append(dsMeta);
        sb.append(", eventType = ").append(getEventName(eventType));
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Any value outside 1 to 3 maps to "unknown" rather than throwing.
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
