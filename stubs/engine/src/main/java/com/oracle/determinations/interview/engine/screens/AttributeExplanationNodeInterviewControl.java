/*
 * Stand-in for the interview engine host: an explanation node for an attribute value.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class AttributeExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
    public AttributeExplanationNodeInterviewControl(InterviewScreen screen, InterviewControlContainer parent,
            ControlTemplate template, InterviewInstanceIdentifier context, int depth)
    {
        super(screen, parent, template, context, depth);
    }

    public Attribute getAttribute()
    {
        return getControlTemplate().getAttribute();
    }

    public Object getValue()
    {
        EntityInstance inst = getContextInstance();
        return inst == null ? null : getAttribute().getValue(inst);
    }

    public boolean isKnown()
    {
        EntityInstance inst = getContextInstance();
        return inst != null && !getAttribute().isUnknown(inst);
    }

    public boolean isUncertain()
    {
        EntityInstance inst = getContextInstance();
        return inst != null && getAttribute().isUncertain(inst);
    }

    public boolean isUserSet()
    {
        EntityInstance inst = getContextInstance();
        return inst != null && getAttribute().isUserSet(inst);
    }
}
