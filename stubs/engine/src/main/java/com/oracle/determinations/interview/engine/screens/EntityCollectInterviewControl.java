/*
 * Stand-in for the interview engine host: a control that collects the instances of a containment
 * relationship of its context instance. The instances of the session are shown; instances added or
 * deleted on the control are applied to the session when the screen is submitted.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.ArrayList;
import java.util.List;

public class EntityCollectInterviewControl extends ContainerInterviewControl
{
    private final List<EntityInstanceInterviewControl> instances = new ArrayList<EntityInstanceInterviewControl>();
    private final List<String> deletedInstances = new ArrayList<String>();
    private int blankInstances;

    public EntityCollectInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
        EntityInstance source = getContextInstance();
        if (source != null)
        {
            for (EntityInstance target : getRelationship().getKnownTargets(source))
            {
                instances.add(newInstanceControl(new InterviewInstanceIdentifier(target)));
            }
        }
    }

    private EntityInstanceInterviewControl newInstanceControl(InterviewInstanceIdentifier ident)
    {
        return new EntityInstanceInterviewControl(getScreen(), this, getControlTemplate(), ident);
    }

    public Relationship getRelationship()
    {
        return getControlTemplate().getRelationship();
    }

    @Override
    public List<InterviewControl> getControls()
    {
        return new ArrayList<InterviewControl>(instances);
    }

    public List<EntityInstanceInterviewControl> getInstances()
    {
        return instances;
    }

    /** The names of the instances deleted on this control, to be removed from the session on submit. */
    public List<String> getDeletedInstances()
    {
        return deletedInstances;
    }

    public EntityInstanceInterviewControl findInstance(String instanceName)
    {
        for (EntityInstanceInterviewControl inst : instances)
        {
            if (inst.getContext().getInstanceName().equals(instanceName))
            {
                return inst;
            }
        }
        return null;
    }

    public EntityInstanceInterviewControl addNewInstance()
    {
        return addNewInstance(getInstanceNamePrefix() + getInstanceIndex());
    }

    public EntityInstanceInterviewControl addNewInstance(String instanceName)
    {
        EntityInstanceInterviewControl inst = newInstanceControl(new InterviewInstanceIdentifier(
                getRelationship().getTargetEntity().getName(), instanceName, getContext()));
        instances.add(inst);
        return inst;
    }

    public void deleteInstance(EntityInstanceInterviewControl inst)
    {
        if (instances.remove(inst))
        {
            deletedInstances.add(inst.getContext().getInstanceName());
        }
    }

    /** Adds the configured number of blank instances; returns how many were added. */
    public int generateDefaultBlankInstances()
    {
        int count = getStaticBlankInstances();
        for (int i = 0; i < count; i++)
        {
            addNewInstance();
        }
        blankInstances += count;
        return count;
    }

    public int getBlankInstancesCount()
    {
        return blankInstances;
    }

    public int getStaticBlankInstances()
    {
        return integer("blankInstances", 0);
    }

    public Attribute getBlankInstanceAttribute()
    {
        return (Attribute) prop("blankInstanceAttribute", null);
    }

    public WhatIfType getBlankInstanceWhatIfType()
    {
        return (WhatIfType) prop("blankInstanceWhatIf", WhatIfType.NONE);
    }

    public WhatIfType getControlWhatIfUse()
    {
        return (WhatIfType) prop("whatIf", WhatIfType.NONE);
    }

    /** The number the next new instance is named with. */
    public int getInstanceIndex()
    {
        int index = instances.size() + deletedInstances.size() + 1;
        while (findInstance(getInstanceNamePrefix() + index) != null)
        {
            index++;
        }
        return index;
    }

    public String getInstanceNamePrefix()
    {
        return str("instanceNamePrefix", getId() + "_inst");
    }

    public String getDisplayStyle()
    {
        return str("displayStyle", "default");
    }

    public String getButtonPosition()
    {
        return str("buttonPosition", "BL");
    }

    public boolean showAddRemoveButtons()
    {
        return bool("showAddRemove", true);
    }

    public String getRawAddInstanceButtonText()
    {
        return str("addButtonText", "Add");
    }

    public String getRawRemoveInstanceButtonText()
    {
        return str("removeButtonText", "Remove");
    }

    /** An instance control showing the child controls for a new, not yet named instance. */
    public EntityInstanceInterviewControl getTemplateControl()
    {
        ControlTemplate template = getControlTemplate();
        template.setControlProperty("instanceTemplate", Boolean.TRUE);
        try
        {
            return new EntityInstanceInterviewControl(getScreen(), this, template, new InterviewInstanceIdentifier(
                    getRelationship().getTargetEntity().getName(), "", getContext()));
        }
        finally
        {
            template.setControlProperty("instanceTemplate", null);
        }
    }
}
