/*
 * Stand-in for the rule-execution server host: no service answers the requested URI.
 */
package com.oracle.determinations.server.exceptions;

public class NoSuchServiceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoSuchServiceException(String message)
    {
        super(message);
    }
}
