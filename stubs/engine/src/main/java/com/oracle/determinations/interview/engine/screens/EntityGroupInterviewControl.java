/*
 * Stand-in for the interview engine host: a control that shows child controls for each instance of an
 * entity, optionally filtered by a condition.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one instance control per entity instance of the relationship's target at construction,
 * keeping only those that pass the target filter; the list is not rebuilt later.
 */
public class EntityGroupInterviewControl extends ContainerInterviewControl
{
    private final List<InterviewControl> instances = new ArrayList<InterviewControl>();

    public EntityGroupInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
        for (EntityInstance inst : getEntity().getEntityInstances(getInterviewSession().getRuleSession()))
        {
            ConditionalExpressionTemplate filter = getTargetFilter();
            if (filter == null || filter.test(filter.getAttribute().getValue(inst)))
            {
                instances.add(new EntityInstanceInterviewControl(screen, this, template, new InterviewInstanceIdentifier(inst)));
            }
        }
    }

    public Entity getEntity()
    {
        return getControlTemplate().getRelationship().getTargetEntity();
    }

    @Override
    public List<InterviewControl> getControls()
    {
        return instances;
    }

    public ConditionalExpressionTemplate getTargetFilter()
    {
        return (ConditionalExpressionTemplate) prop("targetFilter", null);
    }

    public String getDisplayStyle()
    {
        return str("displayStyle", "default");
    }

    public EntityInstanceInterviewControl getTemplateControl()
    {
        return new EntityInstanceInterviewControl(getScreen(), this, getControlTemplate(),
                new InterviewInstanceIdentifier(getEntity().getName(), "", getContext()));
    }
}
