/*
 * Stand-in for the interview engine host: no policy model of that name is deployed.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class RulebaseNotFoundException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RulebaseNotFoundException(String rulebaseName)
    {
        super("Policy model not found: " + rulebaseName);
    }
}
