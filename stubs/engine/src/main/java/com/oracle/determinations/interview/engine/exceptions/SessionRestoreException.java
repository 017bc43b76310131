/*
 * Stand-in for the interview engine host: a checkpoint could not be restored; it is also reported as an
 * error of the restored session.
 */
package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class SessionRestoreException extends RuntimeException implements Error
{
    private static final long serialVersionUID = 1L;

    public SessionRestoreException(String message)
    {
        super(message);
    }

    public SessionRestoreException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
