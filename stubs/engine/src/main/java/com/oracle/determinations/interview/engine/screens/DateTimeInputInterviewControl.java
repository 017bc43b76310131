/*
 * Stand-in for the interview engine host: a date and time input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class DateTimeInputInterviewControl extends InputInterviewControl
{
    public DateTimeInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public int getYearStart()
    {
        return integer("yearStart", 1900);
    }

    public int getYearEnd()
    {
        return integer("yearEnd", 2100);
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
