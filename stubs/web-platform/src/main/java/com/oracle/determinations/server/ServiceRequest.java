/*
 * Stand-in for the rule-execution server host: one SOAP service request, as the host hands it to
 * plugins. It wraps the HTTP request with its body (already read), SOAP action and the service
 * URI (the request path below the servlet).
 */
package com.oracle.determinations.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceRequest
{
    private final HttpServletRequest httpRequest;
    private final String requestContents;
    private final String soapAction;
    private final String serviceURI;

    public ServiceRequest(HttpServletRequest httpRequest, String requestContents, String soapAction, String serviceURI)
    {
        this.httpRequest = httpRequest;
        this.requestContents = requestContents;
        this.soapAction = soapAction;
        this.serviceURI = serviceURI;
    }

    public HttpServletRequest getHttpRequest()
    {
        return httpRequest;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public String getServiceURI()
    {
        return serviceURI;
    }

    public String getRequestContents()
    {
        return requestContents;
    }

    public InputStream getRequestContentsAsStream()
    {
        return new ByteArrayInputStream(requestContents == null ? new byte[0] : requestContents.getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasSession()
    {
        return httpRequest.getSession(false) != null;
    }

    /** Null when there is no session or no such attribute. */
    public Object getSessionAttribute(String name)
    {
        HttpSession session = httpRequest.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    /** Creates the session when there is none. */
    public void setSessionAttribute(String name, Object value)
    {
        httpRequest.getSession(true).setAttribute(name, value);
    }

    /** Creates the session when there is none. */
    public String getSessionId()
    {
        return httpRequest.getSession(true).getId();
    }

    public String getRemoteAddr()
    {
        return httpRequest.getRemoteAddr();
    }

    public String getLocalAddr()
    {
        return httpRequest.getLocalAddr();
    }

    public int getLocalPort()
    {
        return httpRequest.getLocalPort();
    }

    public String getHeader(String name)
    {
        return httpRequest.getHeader(name);
    }

    public StringBuffer getRequestURL()
    {
        return httpRequest.getRequestURL();
    }
}
