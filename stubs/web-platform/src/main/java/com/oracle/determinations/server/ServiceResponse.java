/*
 * Stand-in for the rule-execution server host: the reply a service plugin gives to a request: SOAP
 * action, body, HTTP status and extra headers.
 */
package com.oracle.determinations.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceResponse
{
    private final String soapAction;
    private final String body;
    private final int httpCode;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public ServiceResponse(String soapAction, String body, int httpCode)
    {
        this.soapAction = soapAction;
        this.body = body;
        this.httpCode = httpCode;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public String getBody()
    {
        return body;
    }

    public int getHttpCode()
    {
        return httpCode;
    }
}
