/*
 * Stand-in for the web platform's REST layer: 403 Forbidden.
 */
package com.oracle.determinations.web.rest.ex;

public class RESTForbiddenException extends RESTException
{
    private static final long serialVersionUID = 1L;

    public RESTForbiddenException(String message)
    {
        super(message, 403);
    }
}
