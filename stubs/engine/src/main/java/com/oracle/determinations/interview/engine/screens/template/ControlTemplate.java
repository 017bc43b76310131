/*
 * Stand-in for the interview engine host: the declaration of a screen control in the policy model: its
 * kind, id, caption, attribute or relationship, child controls and named properties.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlTemplate
{
    private final ControlType controlType;
    private final String id;
    private final String text;
    private final Attribute attribute;
    private final Relationship relationship;
    private final List<ControlTemplate> children = new ArrayList<ControlTemplate>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public ControlTemplate(ControlType controlType, String id, String text, Attribute attribute, Relationship relationship)
    {
        this.controlType = controlType;
        this.id = id;
        this.text = text;
        this.attribute = attribute;
        this.relationship = relationship;
    }

    public ControlType getControlType()
    {
        return controlType;
    }

    public String getId()
    {
        return id;
    }

    public String getText()
    {
        return text;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public Relationship getRelationship()
    {
        return relationship;
    }

    public List<ControlTemplate> getChildren()
    {
        return children;
    }

    public ControlTemplate addChild(ControlTemplate child)
    {
        children.add(child);
        return child;
    }

    public Object getControlProperty(String name)
    {
        return properties.get(name);
    }

    /** The named property, or the default when it is not set. */
    public Object getControlProperty(String name, Object defaultValue)
    {
        Object value = properties.get(name);
        return value != null ? value : defaultValue;
    }

    public ControlTemplate setControlProperty(String name, Object value)
    {
        properties.put(name, value);
        return this;
    }
}
