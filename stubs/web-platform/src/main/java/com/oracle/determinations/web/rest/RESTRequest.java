/*
 * Stand-in for the web platform's REST layer: a REST request, wrapping its HTTP request.
 */
package com.oracle.determinations.web.rest;

import javax.servlet.http.HttpServletRequest;

public class RESTRequest
{
    private final HttpServletRequest httpRequest;

    public RESTRequest(HttpServletRequest httpRequest)
    {
        this.httpRequest = httpRequest;
    }

    public HttpServletRequest getHttpRequest()
    {
        return httpRequest;
    }
}
