/*
 * Stand-in for the web platform: an interview request, with its path parsed into the interview
 * request URI and the id of the session context it belongs to.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.util.URI;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WebDeterminationsServletRequest extends HttpServletRequestWrapper
{
    private final URI interviewRequestURI;
    private final String sessionContextId;

    public WebDeterminationsServletRequest(HttpServletRequest request, URI interviewRequestURI, String sessionContextId)
    {
        super(request);
        this.interviewRequestURI = interviewRequestURI;
        this.sessionContextId = sessionContextId;
    }

    public URI getInterviewRequestURI()
    {
        return interviewRequestURI;
    }

    public String getSessionContextId()
    {
        return sessionContextId;
    }

    /** Name of the request parameter that marks a secured (logged-in) interview. */
    public static final String SECURE_PARAM = "secure";

    /**
     * The request parameters with one value each: the first value of a parameter given more
     * than once.
     */
    public Map<String, Object> getSimplifiedParameterMap()
    {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String[]> entry : getParameterMap().entrySet())
        {
            String[] values = entry.getValue();
            result.put(entry.getKey(), values == null || values.length == 0 ? null : values[0]);
        }
        return result;
    }

    /** True when the request asks for a secured interview (parameter secure=true). */
    public boolean hasSecureParam()
    {
        return "true".equalsIgnoreCase(getParameter(SECURE_PARAM));
    }
}
