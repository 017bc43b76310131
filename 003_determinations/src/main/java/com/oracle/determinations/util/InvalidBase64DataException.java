/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package com.oracle.determinations.util;

public class InvalidBase64DataException extends Exception
{
    private static final long serialVersionUID = -2123355398144411870L;

    public InvalidBase64DataException(String message)
    {
        super(message);
    }
    
}
