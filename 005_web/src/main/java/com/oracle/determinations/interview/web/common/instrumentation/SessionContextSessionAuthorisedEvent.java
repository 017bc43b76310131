package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.instrumentation.InterviewAuthorisationEvent;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * Session context has been authorised.
 */
public class SessionContextSessionAuthorisedEvent implements SessionContextInstrumentationEvent, InterviewAuthorisationEvent
{
    private final SessionContext context;
    private final String authId;

    /**
     * Constructs an instance of this class.
     * 
     * @param context session context which has been authorised
     * @param authId authorisation identifier
     */
    public SessionContextSessionAuthorisedEvent(SessionContext context, String authId)
    {
        this.context = context;
        // The identifier is stored as given; nothing here checks that it is non-null or non-empty.
        this.authId = authId;
    }

    /**
     * Gets the session context which has been authorised.
     * 
     * @return session context
     */
    public SessionContext getContext()
    {
        // Raised after authorisation has succeeded, so listeners see an authorised context.
        return context;
    }

    /**
     * Gets the authorisation identifier.
     * 
     * @return authorisation identifier
     */
    public String getAuthId()
    {
        // Listeners use this to link the session to the authorised identity.
        return authId;
    }
}
