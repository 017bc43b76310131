/*
 * Stand-in for the interview engine host: an explanation node for a relationship.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class RelationshipExplanationNodeInterviewControl extends ExplanationNodeInterviewControl
{
    public RelationshipExplanationNodeInterviewControl(InterviewScreen screen, InterviewControlContainer parent,
            ControlTemplate template, InterviewInstanceIdentifier context, int depth)
    {
        super(screen, parent, template, context, depth);
    }

    public Relationship getRelationship()
    {
        return getControlTemplate().getRelationship();
    }

    public boolean isKnown()
    {
        EntityInstance inst = getContextInstance();
        return inst != null && getRelationship().isKnown(inst);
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
