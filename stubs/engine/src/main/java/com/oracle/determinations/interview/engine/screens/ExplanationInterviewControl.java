/*
 * Stand-in for the interview engine host: the explanation of an attribute's value. Plain: there are no
 * rules, so the explanation is one node for the attribute itself.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.List;

public class ExplanationInterviewControl extends ContainerInterviewControl
{
    public ExplanationInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
        getControls().add(new AttributeExplanationNodeInterviewControl(screen, this, template, context, 0));
    }

    public Attribute getAttribute()
    {
        return getControlTemplate().getAttribute();
    }

    public Object getValue()
    {
        return getContextInstance() == null ? null : getAttribute().getValue(getContextInstance());
    }

    @SuppressWarnings("unchecked")
    public List<RuleTag> getRuleTags()
    {
        return (List<RuleTag>) prop("ruleTags", null);
    }

    public boolean getShowRuleTags()
    {
        return bool("showRuleTags", false);
    }
}
