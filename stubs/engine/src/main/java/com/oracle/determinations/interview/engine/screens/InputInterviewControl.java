/*
 * Stand-in for the interview engine host: a control that collects the value of an attribute of its
 * context instance. Settings come from the control template; the value is read from and written to
 * the rules session.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InputInterviewControl extends BaseInterviewControl
{
    public InputInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }

    public Attribute getAttribute()
    {
        return getControlTemplate().getAttribute();
    }

    public byte getValueType()
    {
        return getAttribute().getValueType();
    }

    private Object value;
    private boolean valueSet;

    /** The value set on the control, else the session's. */
    public Object getValue()
    {
        if (valueSet)
        {
            return value;
        }
        EntityInstance inst = getContextInstance();
        return inst == null ? null : getAttribute().getValue(inst);
    }

    /** Holds the value on the control; it goes into the session when the screen is submitted. */
    public void setValue(Object value)
    {
        this.value = value;
        this.valueSet = true;
    }

    public boolean hasValueSet()
    {
        return valueSet;
    }

    public String getInputType()
    {
        return str("inputType", getAttribute().hasEnumeration() ? "Dropdown" : "Textbox");
    }

    public boolean isListInputType()
    {
        String type = getInputType();
        return type.equals("Dropdown") || type.equals("Listbox") || type.equals("Radiobutton");
    }

    public boolean isMandatory()
    {
        ControlState state = getControlState();
        return state == ControlState.MANDATORY || (bool("mandatory", false) && state != ControlState.OPTIONAL);
    }

    public boolean isReadOnly()
    {
        return getControlState() == ControlState.READ_ONLY || bool("readOnly", false);
    }

    public boolean isEditable()
    {
        return !isReadOnly() && isVisible();
    }

    public boolean hideCaption()
    {
        return bool("hideCaption", false);
    }

    public boolean getButtonLayoutHorizontal()
    {
        return bool("buttonHorizontal", false);
    }

    public String getRawHintText()
    {
        return str("hintText", null);
    }

    public String getHintText()
    {
        return getRawHintText();
    }

    public String getRawLeftCaption()
    {
        return str("leftCaption", null);
    }

    public String getRawRightCaption()
    {
        return str("rightCaption", null);
    }

    public String getCheckedImageFile()
    {
        return str("checkedImageFile", null);
    }

    public String getCheckedImageURL()
    {
        return str("checkedImageURL", null);
    }

    public String getUncheckedImageFile()
    {
        return str("uncheckedImageFile", null);
    }

    public String getUncheckedImageURL()
    {
        return str("uncheckedImageURL", null);
    }

    public Object getStaticDefaultValue()
    {
        return prop("defaultValue", null);
    }

    public Attribute getDynamicDefaultAttribute()
    {
        return (Attribute) prop("defaultAttribute", null);
    }

    /** The default: the value of the dynamic default attribute when there is one, else the static default. */
    public Object getDefaultValue()
    {
        Attribute dynamic = getDynamicDefaultAttribute();
        if (dynamic != null)
        {
            EntityInstance inst = getDefaultValEvalContext().findEntityInstance(getInterviewSession());
            return inst == null ? null : dynamic.getValue(inst);
        }
        return getStaticDefaultValue();
    }

    public InterviewInstanceIdentifier getDefaultValEvalContext()
    {
        return getContext();
    }

    public WhatIfType getDefaultValueWhatIfType()
    {
        return (WhatIfType) prop("defaultWhatIf", WhatIfType.NONE);
    }

    public WhatIfType getControlWhatIfUse()
    {
        return (WhatIfType) prop("whatIf", WhatIfType.NONE);
    }

    public ListOptionFilter getOptionFilter()
    {
        return (ListOptionFilter) prop("optionFilter", null);
    }

    /** The options of the attribute's value list (null when it has none). */
    public List<ListOption> getAllListOptions()
    {
        if (!getAttribute().hasEnumeration())
        {
            return null;
        }
        List<ListOption> options = new ArrayList<ListOption>();
        for (EnumValue ev : getAttribute().getEnumeration().getValues())
        {
            options.add(new ListOption(ev.getValue(), ev.getDisplayName(), ev.getNodeDepth(), isOptionVisible(ev.getValue())));
        }
        return options;
    }

    /** The options shown now: all options, narrowed by the option filter from its parent control's value (null when it has none). */
    public List<ListOption> getCurrentListOptions()
    {
        ListOptionFilter filter = getOptionFilter();
        if (filter != null)
        {
            return filter.getFilteredValues(filter.getParentControl().getValue());
        }
        return getAllListOptions();
    }

    @SuppressWarnings("unchecked")
    public Map<Object, StateExpression> getEnumValVisExpressions()
    {
        return (Map<Object, StateExpression>) prop("enumVisibility", new LinkedHashMap<Object, StateExpression>());
    }

    private boolean isOptionVisible(Object value)
    {
        StateExpression expr = getEnumValVisExpressions().get(value);
        return expr == null || expr.evaluate();
    }
}
