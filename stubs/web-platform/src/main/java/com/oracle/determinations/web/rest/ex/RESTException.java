/*
 * Stand-in for the web platform's REST layer: a failure answered with an HTTP status.
 */
package com.oracle.determinations.web.rest.ex;

public class RESTException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int status;

    public RESTException(String message, int status)
    {
        super(message);
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
