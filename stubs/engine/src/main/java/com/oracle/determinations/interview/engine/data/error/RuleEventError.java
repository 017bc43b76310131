/*
 * Stand-in for the interview engine host: an error raised by a rule of the policy model.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class RuleEventError implements Error
{
    private final String message;

    public RuleEventError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
