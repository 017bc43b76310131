/*
 * Stand-in for the interview engine host: a label on a screen.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

public class LabelInterviewControl extends BaseInterviewControl implements ReadOnlyAttributeControl
{
    public LabelInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public WhatIfType getWhatIfExpressionType()
    {
        return (WhatIfType) prop("whatIf", WhatIfType.NONE);
    }
}
