/*
 * Stand-in for the rules engine host: the enumeration (value list) an attribute takes its values from.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

public class AttributeEnumeration
{
    private final String name;
    private final boolean pre122;

    /**
     * @param pre122 true for an enumeration made before 12.2, whose values may hold the data source id itself
     */
    public AttributeEnumeration(String name, boolean pre122)
    {
        this.name = name;
        this.pre122 = pre122;
    }

    public String getName()
    {
        return name;
    }

    public boolean isPre122()
    {
        return pre122;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private byte valueType = AttributeType.TEXT;
    private final List<EnumValue> values = new ArrayList<EnumValue>();
    private AttributeEnumeration childEnumeration;

    public AttributeEnumeration(String name, byte valueType)
    {
        this(name, false);
        this.valueType = valueType;
    }

    public byte getValueType()
    {
        return valueType;
    }

    public List<EnumValue> getValues()
    {
        return values;
    }

    public EnumValue addValue(Object value, String displayName)
    {
        EnumValue ev = new EnumValue(value, displayName, 0);
        values.add(ev);
        return ev;
    }

    public AttributeEnumeration getChildEnumeration()
    {
        return childEnumeration;
    }

    public void setChildEnumeration(AttributeEnumeration childEnumeration)
    {
        this.childEnumeration = childEnumeration;
    }
}
