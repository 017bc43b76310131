/*
 * Stand-in for the rule-execution server host: a server setting changed (name, old and new value).
 */
package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.util.plugins.events.Event;

public class DSConfigChangeEvent implements Event
{
    private final String name;
    private final Object oldValue;
    private final Object newValue;

    public DSConfigChangeEvent(String name, Object oldValue, Object newValue)
    {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName()
    {
        return name;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
