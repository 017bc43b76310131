/*
 * Stand-in for the interview engine host: a boolean input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class BooleanInputInterviewControl extends InputInterviewControl
{
    public BooleanInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    @Override
    public String getInputType()
    {
        return str("inputType", "Radiobutton");
    }
}
