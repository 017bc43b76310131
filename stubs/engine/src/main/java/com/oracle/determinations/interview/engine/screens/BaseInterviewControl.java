/*
 * Stand-in for the interview engine host: the common part of the plain screen controls. Each control
 * reads its settings from its control template (properties with defaults) and its values live from
 * the rules session through its context instance.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseInterviewControl implements InterviewControl
{
    private final InterviewScreen screen;
    private final InterviewControlContainer parent;
    private final ControlTemplate template;
    private final InterviewInstanceIdentifier context;
    private final String id;

    protected BaseInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        this.screen = screen;
        this.parent = parent;
        this.template = template;
        this.context = context;
        this.id = context == null || context.getParent() == null || template.getControlProperty("instanceTemplate") != null
                ? template.getId() : template.getId() + "@" + context.getEntityId() + ":" + context.getInstanceName();
    }

    public String getId()
    {
        return id;
    }

    public InterviewScreen getScreen()
    {
        return screen;
    }

    public InterviewSession getInterviewSession()
    {
        return screen.getInterviewSession();
    }

    public InterviewControlContainer getParent()
    {
        return parent;
    }

    public ControlTemplate getControlTemplate()
    {
        return template;
    }

    public InterviewInstanceIdentifier getContext()
    {
        return context;
    }

    /** The instance of the rules session the control's context names (null when it no longer exists). */
    public EntityInstance getContextInstance()
    {
        return context.findEntityInstance(getInterviewSession());
    }

    public String getRawText()
    {
        return template.getText();
    }

    public String getText()
    {
        EntityInstance inst = getContextInstance();
        return inst == null ? getRawText() : SubstitutionUtils.getSubstitutedText(getRawText(), inst);
    }

    public String getTextStyle()
    {
        return str("textStyle", "");
    }

    public int getControlWidth()
    {
        return integer("controlWidth", 0);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties()
    {
        Object props = template.getControlProperty("customProperties");
        return props != null ? (Map<String, String>) props : new HashMap<String, String>();
    }

    public String getRawCustomRenderURL()
    {
        return str("customRenderURL", null);
    }

    public boolean isUserSetCaption()
    {
        return bool("userSetCaption", true);
    }

    /** The template's state rule; without one, a constant rule keeping the template's state. */
    public ControlStateRule getControlStateRule()
    {
        ControlStateRule rule = (ControlStateRule) template.getControlProperty("stateRule");
        if (rule == null)
        {
            ConstantExpression never = new ConstantExpression(false);
            rule = new ControlStateRule(this, (ControlState) prop("state", ControlState.ENABLED), never, never, never);
        }
        return rule;
    }

    public ControlState getControlState()
    {
        return getControlStateRule().getCurrentState();
    }

    public boolean isVisible()
    {
        return getControlState() != ControlState.HIDDEN;
    }

    protected Object prop(String key, Object defaultValue)
    {
        Object value = template.getControlProperty(key);
        return value != null ? value : defaultValue;
    }

    protected String str(String key, String defaultValue)
    {
        return (String) prop(key, defaultValue);
    }

    protected boolean bool(String key, boolean defaultValue)
    {
        return (Boolean) prop(key, defaultValue);
    }

    protected int integer(String key, int defaultValue)
    {
        return (Integer) prop(key, defaultValue);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
