/*
 * Stand-in for the web platform: raised by the servlet after a request was answered, for logging.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.common.eventmodel.events.PlatformEvent;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;

import javax.servlet.http.HttpServletRequest;

public class OnACSLogEvent implements PlatformEvent
{
    private final HttpServletRequest request;
    private final SessionContext context;
    private final String action;
    private final Response response;

    public OnACSLogEvent(HttpServletRequest request, SessionContext context, String action, Response response)
    {
        this.request = request;
        this.context = context;
        this.action = action;
        this.response = response;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public SessionContext getContext()
    {
        return context;
    }

    /** The first part of the request path (such as "startsession" or "resource"). */
    public String getAction()
    {
        return action;
    }

    public Response getResponse()
    {
        return response;
    }
}
