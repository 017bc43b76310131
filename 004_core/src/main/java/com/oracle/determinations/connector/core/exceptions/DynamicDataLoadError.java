/*
 * Carries a message, and optionally its cause, through DataAdaptorException; both constructors
 * only hand their arguments to the superclass.
 */
package com.oracle.determinations.connector.core.exceptions;

import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;

/**
 * Thrown when instances loaded on demand by a dynamic query can not be put into the session.
 */
public class DynamicDataLoadError extends DataAdaptorException
{
    private static final long serialVersionUID = 1L;

    public DynamicDataLoadError(String message)
    {
        super(message);
    }

    public DynamicDataLoadError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
