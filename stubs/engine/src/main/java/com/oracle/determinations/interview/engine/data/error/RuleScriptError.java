/*
 * Stand-in for the interview engine host: a rule script failed while the session was evaluated.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class RuleScriptError implements Error
{
    private final RuleScriptException cause;

    public RuleScriptError(RuleScriptException cause)
    {
        this.cause = cause;
    }

    public RuleScriptException getCause()
    {
        return cause;
    }

    public String getMessage()
    {
        return cause.getMessage();
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
