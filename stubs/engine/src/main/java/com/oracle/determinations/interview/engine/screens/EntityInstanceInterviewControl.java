/*
 * Stand-in for the interview engine host: the controls for one instance inside an entity collect or group.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class EntityInstanceInterviewControl extends ContainerInterviewControl
{
    public EntityInstanceInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
        buildChildren(context);
    }
}
