/*
 * Stand-in for the interview engine host: a date input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class DateInputInterviewControl extends InputInterviewControl
{
    public DateInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public int getYearStart()
    {
        return integer("yearStart", 1900);
    }

    public String getDayHintText()
    {
        return str("dayHintText", "DD");
    }

    public String getMonthHintText()
    {
        return str("monthHintText", "MM");
    }

    public String getYearHintText()
    {
        return str("yearHintText", "YYYY");
    }

    public int getYearEnd()
    {
        return integer("yearEnd", 2100);
    }
}
