/*
 * Stand-in for the web platform's REST layer: 500 Internal Server Error.
 */
package com.oracle.determinations.web.rest.ex;

public class RESTInternalServerException extends RESTException
{
    private static final long serialVersionUID = 1L;

    public RESTInternalServerException(String message)
    {
        super(message, 500);
    }
}
