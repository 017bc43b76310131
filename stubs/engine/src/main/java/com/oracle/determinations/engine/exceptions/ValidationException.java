/*
 * Stand-in for the rules engine host: a value failed the validation rules of its attribute.
 */
package com.oracle.determinations.engine.exceptions;

public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String message)
    {
        super(message);
    }
}
