/*
 * Stand-in for the interview engine host: a session could not be resumed from its checkpoint.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class SessionResumeError implements Error
{
    private final SessionRestoreException cause;

    public SessionResumeError(SessionRestoreException cause)
    {
        this.cause = cause;
    }

    public SessionRestoreException getCause()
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
