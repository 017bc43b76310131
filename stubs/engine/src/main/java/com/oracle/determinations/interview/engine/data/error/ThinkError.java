/*
 * Stand-in for the interview engine host: the session could not be evaluated.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class ThinkError implements Error
{
    private final Exception cause;

    public ThinkError(Exception cause)
    {
        this.cause = cause;
    }

    public Exception getCause()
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
