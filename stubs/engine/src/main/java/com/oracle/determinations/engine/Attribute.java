/*
 * Stand-in for the rules engine host: an attribute of an entity. Plain: values are held per entity
 * instance in memory; there are no rules, so a value is known only once it has been set (or the policy
 * model's declaration fixes it).
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

public class Attribute implements ModelItem
{
    private final Entity entity;
    private final String name;
    private final byte valueType;
    private final String text;
    private AttributeEnumeration enumeration;

    public Attribute(Entity entity, String name, byte valueType, String text)
    {
        this.entity = entity;
        this.name = name;
        this.valueType = valueType;
        this.text = text;
        entity.addAttribute(this);
    }

    public String getName()
    {
        return name;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public byte getValueType()
    {
        return valueType;
    }

    public AttributeEnumeration getEnumeration()
    {
        return enumeration;
    }

    public void setEnumeration(AttributeEnumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    /** The value for the instance: null when unknown, {@link Uncertain#INSTANCE} when uncertain. */
    public Object getValue(EntityInstance instance)
    {
        return declaredValue != null ? declaredValue : instance.getValues().get(name);
    }

    /**
     * Sets the value for the instance as data from outside the interview (not a user answer).
     * A null value makes the attribute unknown again.
     *
     * @throws ClassCastException when the value is not of the attribute's type
     */
    public void setValue(EntityInstance instance, Object value)
    {
        checkType(value);
        if (value == null)
        {
            instance.getValues().remove(name);
        }
        else
        {
            instance.getValues().put(name, value);
        }
        instance.getUserSetAttributes().remove(name);
    }

    public boolean isUnknown(EntityInstance instance)
    {
        return getValue(instance) == null;
    }

    public boolean isUncertain(EntityInstance instance)
    {
        return getValue(instance) == Uncertain.INSTANCE;
    }

    /** True when the value was given by the user of the interview. */
    public boolean isUserSet(EntityInstance instance)
    {
        return instance.getUserSetAttributes().contains(name);
    }

    public DecisionReportNode getDecisionReport(EntityInstance instance, DecisionReportOptions options)
    {
        return new DecisionReportNode(instance, this, null);
    }

    public String getStaticText(Session session, SentenceForm form)
    {
        return text;
    }


    public String getFormattedValue(EntityInstance instance)
    {
        Object value = getValue(instance);
        if (value == null)
        {
            return "unknown";
        }
        if (value instanceof Double && (valueType == AttributeType.NUMBER || valueType == AttributeType.CURRENCY))
        {
            double d = (Double)value;
            if (d == Math.rint(d) && !Double.isInfinite(d))
            {
                return Long.toString((long)d);
            }
        }
        return value.toString();
    }

    /** The message shown when a value fails validation; the plain stand-in has no validation rules. */
    public String getUserValidationMessage(EntityInstance instance)
    {
        return null;
    }

    void checkType(Object value)
    {
        if (value == null || value == Uncertain.INSTANCE)
        {
            return;
        }
        Class<?> expected;
        switch (valueType)
        {
            case AttributeType.BOOLEAN:
                expected = Boolean.class;
                break;
            case AttributeType.TEXT:
                expected = String.class;
                break;
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                expected = Double.class;
                break;
            case AttributeType.DATE:
                expected = YearMonthDay.class;
                break;
            case AttributeType.DATETIME:
                expected = Date.class;
                break;
            case AttributeType.TIMEOFDAY:
                expected = TimeOfDay.class;
                break;
            default:
                return;
        }
        if (!expected.isInstance(value))
        {
            throw new ClassCastException("Value '" + value + "' of " + value.getClass().getName() + " can not be set into the "
                    + AttributeType.toString(valueType) + " attribute '" + name + "'");
        }
    }

    @Override
    public String toString()
    {
        return entity.getName() + "." + name;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private Attribute genderAttribute;
    private Object minValue;
    private Object maxValue;
    private String regExp;
    private boolean seedableByQueryParameter;
    private boolean integerOnly;

    /** Sets the value for the instance as the answer of the interview's user. */
    public void setUserValue(EntityInstance instance, Object value)
    {
        setValue(instance, value);
        if (value != null)
        {
            instance.getUserSetAttributes().add(getName());
        }
    }

    /** Plain stand-in: no rules, so a value is never inferred. */
    public boolean isInferred(EntityInstance instance)
    {
        return false;
    }

    public Object getProvingRule()
    {
        return null;
    }

    public Object getProvingScript()
    {
        return null;
    }

    public boolean canLoadExternally()
    {
        return false;
    }

    public boolean hasPublicName()
    {
        return true;
    }

    public boolean hasEnumeration()
    {
        return enumeration != null;
    }

    public boolean isDisplayUnformatted()
    {
        return false;
    }

    public boolean isIntegerOnly()
    {
        return integerOnly;
    }

    public void setIntegerOnly(boolean integerOnly)
    {
        this.integerOnly = integerOnly;
    }

    public Attribute getGenderAttribute()
    {
        return genderAttribute;
    }

    public void setGenderAttribute(Attribute genderAttribute)
    {
        this.genderAttribute = genderAttribute;
    }

    public Object getMinValue()
    {
        return minValue;
    }

    public Object getMaxValue()
    {
        return maxValue;
    }

    public void setRange(Object minValue, Object maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getRegExp()
    {
        return regExp;
    }

    public void setRegExp(String regExp)
    {
        this.regExp = regExp;
    }

    public boolean isSeedableByQueryParameter()
    {
        return seedableByQueryParameter;
    }

    public void setSeedableByQueryParameter(boolean seedable)
    {
        this.seedableByQueryParameter = seedable;
    }
    /* The value the compiled policy model's declaration fixes for every instance (see PolicyModelDeclarations). */
    private Object declaredValue;

    /** Fixes the value of the attribute in every instance, as the policy model declares it; null for none. */
    public void setDeclaredValue(Object value)
    {
        checkType(value);
        declaredValue = value;
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    /** The message shown when a value fails validation, before substitution; none in the plain stand-in. */
    public String getRawUserValidationMessage(String locale)
    {
        return null;
    }
}
