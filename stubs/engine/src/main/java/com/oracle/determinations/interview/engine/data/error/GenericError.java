/*
 * Stand-in for the interview engine host: an error with a message only, about no control in particular.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class GenericError implements Error
{
    private final String message;

    public GenericError(String message)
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
