package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

/**
 * A new session is about to be started.
 */
public class SessionContextStartNewSessionEvent implements SessionContextInstrumentationEvent
{
    private final SessionContext context;
    private final AuthorizationContainer authContainer;

    /**
     * Constructs an instance of this class.
     * 
     * @param context session context which will be started
     * @param authContainer authorization container for the attempted session start
     */
    public SessionContextStartNewSessionEvent(SessionContext context, AuthorizationContainer authContainer)
    {
        this.context = context;
        // Raised before the session starts, so the container holds the credentials offered for the
        // attempt, not a confirmed authorisation.
        this.authContainer = authContainer;
    }

    /**
     * Gets the session context which will be started
     * 
     * @return session context
     */
    public SessionContext getContext()
    {
        // The session has not started yet, so its state may not be set up.
        return context;
    }

    /**
     * Gets the authorisation container for the attempted session start
     * 
     * @return authorization container
     */
    public AuthorizationContainer getAuthorizationContainer()
    {
        // May describe a start attempt that later fails authorisation.
        return authContainer;
    }
}
