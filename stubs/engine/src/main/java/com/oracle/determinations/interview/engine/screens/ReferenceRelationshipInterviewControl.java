/*
 * Stand-in for the interview engine host: a control that sets the targets of a reference relationship of
 * its context instance, chosen from the instances of the target entity. Targets set on the control are
 * applied to the session when the screen is submitted.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.ArrayList;
import java.util.List;

public class ReferenceRelationshipInterviewControl extends BaseInterviewControl implements ReadOnlyRelationshipControl
{
    private List<String> targets;

    public ReferenceRelationshipInterviewControl(InterviewScreen screen, InterviewControlContainer parent,
            ControlTemplate template, InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public Relationship getRelationship()
    {
        return getControlTemplate().getRelationship();
    }

    private EntityInstance findTarget(String name)
    {
        return getRelationship().getTargetEntity().getEntityInstance(getInterviewSession().getRuleSession(), name);
    }

    /** The names of the instances that may be chosen, those meeting the target filter. */
    public List<String> getAllFilteredTargets()
    {
        List<String> names = new ArrayList<String>();
        EntityInstance self = getContextInstance();
        ConditionalExpressionTemplate filter = getTargetFilter();
        for (EntityInstance inst : getRelationship().getTargetEntity().getEntityInstances(getInterviewSession().getRuleSession()))
        {
            if ((filter == null || filter.test(filter.getAttribute().getValue(inst))) && !(isFilterExcludeSelf() && inst == self))
            {
                names.add(inst.getName());
            }
        }
        return names;
    }

    /** The names of the chosen targets: those set on the control, else the session's. */
    public List<String> getAllSet()
    {
        if (targets != null)
        {
            return targets;
        }
        List<String> names = new ArrayList<String>();
        EntityInstance source = getContextInstance();
        if (source != null)
        {
            for (EntityInstance inst : getRelationship().getKnownTargets(source))
            {
                names.add(inst.getName());
            }
        }
        return names;
    }

    /** The targets set on the control, null when none were set. */
    public List<String> getTargets()
    {
        return targets;
    }

    public void setTargets(List<String> targetNames)
    {
        this.targets = new ArrayList<String>(targetNames);
    }

    public boolean hasRelationshipForTarget(String targetName)
    {
        return getAllSet().contains(targetName);
    }

    public String getDisplayItemTemplate()
    {
        return str("displayItemTemplate", null);
    }

    public String getCaptionForTarget(String targetName)
    {
        EntityInstance target = findTarget(targetName);
        String template = getDisplayItemTemplate();
        return template == null || target == null ? targetName : SubstitutionUtils.getSubstitutedText(template, target);
    }

    public String getDisplayStyle()
    {
        return str("displayStyle", "checkbox");
    }

    public ConditionalExpressionTemplate getTargetFilter()
    {
        return (ConditionalExpressionTemplate) prop("targetFilter", null);
    }

    public boolean isFilterExcludeSelf()
    {
        return bool("excludeSelf", false);
    }

    public boolean isReadOnly()
    {
        return getControlState() == ControlState.READ_ONLY || bool("readOnly", false);
    }

    public boolean isEditable()
    {
        return !isReadOnly() && isVisible();
    }

    public boolean isMandatory()
    {
        return bool("mandatory", false);
    }

    public boolean getButtonLayoutHorizontal()
    {
        return bool("buttonHorizontal", false);
    }

    public WhatIfType getControlWhatIfUse()
    {
        return (WhatIfType) prop("whatIf", WhatIfType.NONE);
    }

    public WhatIfType getWhatIfUse()
    {
        return getControlWhatIfUse();
    }
}
