/*
 * Stand-in for the interview engine host: a rulebase could not be found or loaded.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class RulebaseLoadingException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RulebaseLoadingException(String message)
    {
        super(message);
    }

    public RulebaseLoadingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
