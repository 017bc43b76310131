/*
 * Stand-in for the interview engine host: data could not be loaded into the session.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class DataLoadError implements Error
{
    private final String message;

    public DataLoadError(String message)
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
