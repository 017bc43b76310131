/*
 * Heartbeat event whose only data is the wall-clock moment it was created.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

/**
 * A heartbeat event, stamped with its creation time.
 */
public class HubRuntimeMonitorHeartbeatEvent {

    private final long timeMillis;

    public HubRuntimeMonitorHeartbeatEvent() {
        // Taken at construction, so each instance records when it was built, in milliseconds since
        // the epoch, not when a listener reads it.
        this.timeMillis = System.currentTimeMillis();
    }

    public final long getTimeMilliseconds() {
        return timeMillis;
    }

    /**
     * @protection protected hub [*]
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("HubRuntimeMonitorHeartbeatEvent { ");
        sb.append("timeMillis = ").append(timeMillis);
        sb.append(" }");
        return sb.toString();
    }

}
