/*
 * Stand-in for the interview engine host: a time of day input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class TimeOfDayInputInterviewControl extends InputInterviewControl
{
    public TimeOfDayInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public int getMinuteIncrement()
    {
        return integer("minuteIncrement", 1);
    }

    public int getSecondIncrement()
    {
        return integer("secondIncrement", 1);
    }
}
