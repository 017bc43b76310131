/*
 * Stand-in for the interview engine host: a failure of a data adaptor (unchecked).
 */
package com.oracle.determinations.interview.engine.exceptions;

public class DataAdaptorException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DataAdaptorException(String message)
    {
        super(message);
    }

    public DataAdaptorException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DataAdaptorException(Throwable cause)
    {
        super(cause);
    }
}
