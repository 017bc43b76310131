/*
 * Carries no data; delivering an instance is the whole signal.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

public class HubRuntimeUserEvent {

    public HubRuntimeUserEvent() {

    }

}
