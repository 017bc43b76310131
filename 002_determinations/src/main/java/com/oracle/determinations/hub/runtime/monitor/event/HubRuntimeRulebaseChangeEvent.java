package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.RulebaseData;

/**
 * A event describing the state of {@link RulebaseData} data stored in the database.
 *
 * @protection protected hub [*]
 */
public class HubRuntimeRulebaseChangeEvent {

    public static final int EVENT_NEW = 1;
    public static final int EVENT_REMOVED = 2;
    public static final int EVENT_UPDATED = 3;
    /**
     * Only rulebase events define this fourth code.
     */
    public static final int EVENT_COMPATIBILITY = 4;

    /**
     * The rulebase metadata being changed
     */
    private final RulebaseData rulebase;

    private final int eventType;

    /**
     * Constructor.
     *
     * @param rulebase the rulebase metadata being changed
     * @param eventType  the type of change (as per the EVENT_* constants)
     *
     * @protection protected hub [*]
     */
    public HubRuntimeRulebaseChangeEvent(RulebaseData rulebase, int eventType) {
        // No validation is done; a null rulebase prints as "null" in toString.
        this.rulebase = rulebase;
        this.eventType = eventType;
    }

    public final RulebaseData getRulebase() {
        return rulebase;
    }

    public final int getEventType() {
        return eventType;
    }

    /**
     * @protection protected hub [*]
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("HubRuntimeRulebaseChangeEvent { ");
        sb.append("rulebase = ").append(rulebase);
        sb.append(", eventType = ").append(getEventName(eventType));
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Codes 1 to 4 have names, and any other value gives "unknown".
     */
    public static String getEventName(int eventType) {
        switch (eventType) {
            case EVENT_NEW:
                return "new";
            case EVENT_REMOVED:
                return "removed";
            case EVENT_UPDATED:
                return "updated";
            case EVENT_COMPATIBILITY:
                return "compatibility";
            default:
                return "unknown";
        }
    }

}
