/*
 * Stand-in for the interview engine host: a node of an explanation tree.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.List;

/**
 * There is no reference node and a node is never already proven here; ids end in "_node" plus the
 * depth, and depth 0 is the base level.
 */
public abstract class ExplanationNodeInterviewControl extends ContainerInterviewControl
{
    private final int depth;

    protected ExplanationNodeInterviewControl(InterviewScreen screen, InterviewControlContainer parent,
            ControlTemplate template, InterviewInstanceIdentifier context, int depth)
    {
        super(screen, parent, template, context);
        this.depth = depth;
    }

    @Override
    public String getId()
    {
        return super.getId() + "_node" + depth;
    }

    /** The node this one repeats (null: none, the stand-in never repeats nodes). */
    public ExplanationNodeInterviewControl getReferenceNode()
    {
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<RuleTag> getRuleTags()
    {
        return (List<RuleTag>) prop("ruleTags", null);
    }

    public boolean isBaseLevel()
    {
        return depth == 0;
    }

    public boolean isLeaf()
    {
        return getControls().isEmpty();
    }

    public boolean isAlreadyProven()
    {
        return false;
    }

    public abstract boolean isKnown();

    public abstract boolean isUncertain();

    public abstract boolean isUserSet();
}
