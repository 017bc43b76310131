package com.oracle.determinations.util.plugins.events;

// An interface for objects that maintain an EventDispatcher
public interface EventDispatchContainer {
    /**
     * Returns the dispatcher that this object fires its events through.
     */
    EventDispatcher getEventDispatcher();
}
