/*
 * Stand-in for the interview engine host: a currency input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class CurrencyInputInterviewControl extends InputInterviewControl
{
    public CurrencyInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }
}
