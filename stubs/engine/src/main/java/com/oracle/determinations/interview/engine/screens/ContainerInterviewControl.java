/*
 * Stand-in for the interview engine host: a control that groups child controls.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.ArrayList;
import java.util.List;

public class ContainerInterviewControl extends BaseInterviewControl implements InterviewControlContainer
{
    private final List<InterviewControl> controls = new ArrayList<InterviewControl>();

    public ContainerInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    /** Builds the children from the child templates, in the given context. */
    protected void buildChildren(InterviewInstanceIdentifier childContext)
    {
        for (ControlTemplate child : getControlTemplate().getChildren())
        {
            controls.add(getScreen().createControl(child, this, childContext));
        }
    }

    public List<InterviewControl> getControls()
    {
        return controls;
    }

    public String getQuestionLayout()
    {
        return str("questionLayout", "auto");
    }

    public int getQuestionWidth()
    {
        return integer("questionWidth", 0);
    }

    public boolean isHorizontalLayout()
    {
        return bool("horizontalLayout", false);
    }
}
