/*
 * Stand-in for the web platform: raised by the servlet for each request, with its session context.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.common.eventmodel.events.PlatformEvent;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import javax.servlet.http.HttpServletRequest;

public class OnRequestEvent implements PlatformEvent
{
    private final HttpServletRequest httpRequest;
    private final SessionContext sessionContext;

    public OnRequestEvent(HttpServletRequest httpRequest, SessionContext sessionContext)
    {
        this.httpRequest = httpRequest;
        this.sessionContext = sessionContext;
    }

    public HttpServletRequest getHttpRequest()
    {
        return httpRequest;
    }

    public SessionContext getSessionContext()
    {
        return sessionContext;
    }
}
