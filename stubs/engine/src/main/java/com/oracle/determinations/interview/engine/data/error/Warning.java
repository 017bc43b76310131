/*
 * Stand-in for the interview engine host: a warning reported to the interview, possibly about one control.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public interface Warning
{
    String getMessage();

    boolean isRelated(InterviewControl control);
}
