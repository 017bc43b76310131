package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Session is about to be restored.
 */
public class SessionContextRestoreSessionEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;

    /**
     * Constructs an instance of this class.
     * 
     * @param context session context which will restore session
     */
    public SessionContextRestoreSessionEvent(SessionContext context)
    {
        // Raised before the restore, so the context does not yet hold the restored session state.
        this.context = context;
    }

    /**
     * Gets the session context which will restore session.
     * 
     * @return session context
     */
    public SessionContext getContext()
    {
        // The same context that will perform the restore, not a copy.
        return context;
    }
}
