/*
 * Stand-in for the interview engine host: an explanation node naming an entity instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * Known when a context instance exists; never uncertain or user-set here.
 */
public class EntityExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
    public EntityExplanationNodeInterviewControl(InterviewScreen screen, InterviewControlContainer parent,
            ControlTemplate template, InterviewInstanceIdentifier context, int depth)
    {
        super(screen, parent, template, context, depth);
    }

    public boolean isKnown()
    {
        return getContextInstance() != null;
    }

    public boolean isUncertain()
    {
        return false;
    }

    public boolean isUserSet()
    {
        return false;
    }
}
