package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Session context is about to be destroyed.
 */
public class SessionContextDestroySessionEvent implements SessionContextInstrumentationEvent
{
    private SessionContext context;

    /**
     * Constructs an instance of this class.
     * 
     * @param context session context which will be destroyed
     */
    public SessionContextDestroySessionEvent(SessionContext context)
    {
        // Raised before destruction, so the context is still usable by listeners.
        this.context = context;
    }

    /**
     * Gets the session context which will be destroyed.
     * 
     * @return session context
     */
    public SessionContext getContext()
    {
        // Listeners should not hold this context beyond the event, since it is about to be
        // destroyed.
        return context;
    }
}
