package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Session context has been created.
 */
public class SessionContextCreatedEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    /**
     * Constructs an instance of this class.
     * 
     * @param context session context which was created
     */
    public SessionContextCreatedEvent(SessionContext context)
    {
        // Raised after creation, so the context is fully built when listeners see it.
        this.context = context;
    }

    /**
     * Gets the session context which was created.
     * 
     * @return session context
     */
    public SessionContext getContext()
    {
        // The same instance the session uses, not a copy.
        return context;
    }
}
