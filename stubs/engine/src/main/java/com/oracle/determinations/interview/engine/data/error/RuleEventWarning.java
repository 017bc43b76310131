/*
 * Stand-in for the interview engine host: a warning raised by a rule of the policy model.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class RuleEventWarning implements Warning
{
    private final String message;

    public RuleEventWarning(String message)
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
