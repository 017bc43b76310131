/*
 * Stand-in for the interview engine host: a filter of the options of a child list input by the value
 * chosen in a parent list input (child values of the parent's value list).
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class ListOptionFilter
{
    private final InputInterviewControl parentControl;
    private final InputInterviewControl childControl;
    private final boolean dynamic;

    public ListOptionFilter(InputInterviewControl parentControl, InputInterviewControl childControl, boolean dynamic)
    {
        this.parentControl = parentControl;
        this.childControl = childControl;
        this.dynamic = dynamic;
    }

    public InputInterviewControl getParentControl()
    {
        return parentControl;
    }

    public InputInterviewControl getChildControl()
    {
        return childControl;
    }

    public boolean isDynamic()
    {
        return dynamic;
    }

    public AttributeEnumeration getParentEnum()
    {
        return parentControl.getAttribute().getEnumeration();
    }

    public Attribute getFilterAttribute()
    {
        return parentControl.getAttribute();
    }

    public InterviewInstanceIdentifier getFilterAttributeContext()
    {
        return parentControl.getContext();
    }

    /** The child options allowed for the parent value; no parent value allows none. */
    public List<ListOption> getFilteredValues(Object parentValue)
    {
        List<ListOption> options = new ArrayList<ListOption>();
        if (parentValue == null)
        {
            return options;
        }
        for (EnumValue ev : getParentEnum().getValues())
        {
            if (ev.getValue().equals(parentValue))
            {
                for (EnumValue child : ev.getChildValues())
                {
                    options.add(new ListOption(child.getValue(), child.getDisplayName(), child.getNodeDepth(), true));
                }
            }
        }
        return options;
    }
}
