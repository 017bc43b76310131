/*
 * Stand-in for the interview engine host: sends an event to the handlers registered on a container.
 */
package com.oracle.determinations.interview.util;

import com.oracle.determinations.util.plugins.events.Event;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;

public final class EventUtils
{
    private EventUtils()
    {
    }

    public static void fireEvent(EventDispatchContainer container, Event event)
    {
        container.getEventDispatcher().fireEvent(container, event);
    }
}
