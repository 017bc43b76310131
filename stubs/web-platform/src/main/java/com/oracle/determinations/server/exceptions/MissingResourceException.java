/*
 * Stand-in for the rule-execution server host: an unchecked error raised while loading or
 * rendering a resource.
 */
package com.oracle.determinations.server.exceptions;

public class MissingResourceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MissingResourceException(String message)
    {
        super(message);
    }

    public MissingResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
