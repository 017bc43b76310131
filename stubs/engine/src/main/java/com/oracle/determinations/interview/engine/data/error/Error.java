/*
 * Stand-in for the interview engine host: an error reported to the interview, possibly about one control.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public interface Error
{
    public String getMessage();

    public boolean isRelated(InterviewControl control);
}
