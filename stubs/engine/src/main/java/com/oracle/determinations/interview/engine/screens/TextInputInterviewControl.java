/*
 * Stand-in for the interview engine host: a text input.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class TextInputInterviewControl extends InputInterviewControl
{
    public TextInputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public String getInputMask()
    {
        return str("inputMask", null);
    }

    public int getMultiLineRows()
    {
        return integer("rows", 1);
    }
}
