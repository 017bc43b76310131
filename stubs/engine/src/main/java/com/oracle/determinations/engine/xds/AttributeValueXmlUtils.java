/*
 * Stand-in for the rules engine host: reads and writes attribute values as XML. A value is one element:
 * <boolean-val>, <text-val>, <number-val>, <currency-val>, <date-val> (yyyy-MM-dd), <datetime-val>
 * (yyyy-MM-ddTHH:mm:ss in the given time zone), <time-val> (HH:mm:ss), <uncertain-val/> or <unknown-val/>.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class AttributeValueXmlUtils
{
    public static final String BOOLEAN_VAL = "boolean-val";
    public static final String TEXT_VAL = "text-val";
    public static final String NUMBER_VAL = "number-val";
    public static final String CURRENCY_VAL = "currency-val";
    public static final String DATE_VAL = "date-val";
    public static final String DATETIME_VAL = "datetime-val";
    public static final String TIME_VAL = "time-val";
    public static final String UNCERTAIN_VAL = "uncertain-val";
    public static final String UNKNOWN_VAL = "unknown-val";

    private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private AttributeValueXmlUtils()
    {
    }

    /** The value element name for an attribute type. */
    public static String getTypeXmlElement(byte type)
    {
        switch (type)
        {
            case AttributeType.BOOLEAN:
                return BOOLEAN_VAL;
            case AttributeType.TEXT:
                return TEXT_VAL;
            case AttributeType.NUMBER:
                return NUMBER_VAL;
            case AttributeType.CURRENCY:
                return CURRENCY_VAL;
            case AttributeType.DATE:
                return DATE_VAL;
            case AttributeType.DATETIME:
                return DATETIME_VAL;
            case AttributeType.TIMEOFDAY:
                return TIME_VAL;
            default:
                throw new IllegalArgumentException("Unsupported attribute type: " + type);
        }
    }

    /** Writes the value of the attribute for the instance, in the time zone of its rulebase. */
    public static void writeAttributeValue(Attribute attr, EntityInstance inst, XMLWriter xw)
    {
        writeAttributeValue(attr.getValue(inst), attr.getValueType(), xw, inst.getSession().getRulebase().getTimeZone());
    }

    /** Writes a value, taking the element from the value's class. */
    public static void writeAttributeValue(Object value, XMLWriter xw, TimeZone tz)
    {
        writeAttributeValue(value, typeOf(value), xw, tz);
    }

    /** Writes a value of the given attribute type. */
    public static void writeAttributeValue(Object value, byte type, XMLWriter xw, TimeZone tz)
    {
        try
        {
            if (value == null)
            {
                xw.writeElement(UNKNOWN_VAL);
            }
            else if (value == Uncertain.INSTANCE)
            {
                xw.writeElement(UNCERTAIN_VAL);
            }
            else
            {
                xw.writeElement(getTypeXmlElement(type), toXmlString(value, tz));
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Reads the value element inside the current element: null when there is none or it is
     * <unknown-val/>, {@link Uncertain#INSTANCE} for <uncertain-val/>.
     */
    public static Object parseAttributeValue(XMLWalker xr, TimeZone tz)
    {
        String el = xr.enterElement();
        if (el == null)
        {
            return null;
        }
        Object value;
        if (el.equals(UNKNOWN_VAL))
        {
            value = null;
        }
        else if (el.equals(UNCERTAIN_VAL))
        {
            value = Uncertain.INSTANCE;
        }
        else
        {
            value = fromXmlString(el, xr.getString(), tz);
        }
        xr.leaveElement();
        return value;
    }

    private static byte typeOf(Object value)
    {
        if (value == null || value == Uncertain.INSTANCE || value instanceof String)
        {
            return AttributeType.TEXT;
        }
        if (value instanceof Boolean)
        {
            return AttributeType.BOOLEAN;
        }
        if (value instanceof Number)
        {
            return AttributeType.NUMBER;
        }
        if (value instanceof YearMonthDay)
        {
            return AttributeType.DATE;
        }
        if (value instanceof Date)
        {
            return AttributeType.DATETIME;
        }
        if (value instanceof TimeOfDay)
        {
            return AttributeType.TIMEOFDAY;
        }
        throw new IllegalArgumentException("Unsupported attribute value: " + value.getClass().getName());
    }

    private static String toXmlString(Object value, TimeZone tz)
    {
        if (value instanceof Double || value instanceof Float)
        {
            return BigDecimal.valueOf(((Number)value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date)
        {
            SimpleDateFormat fmt = new SimpleDateFormat(DATETIME_PATTERN);
            fmt.setTimeZone(tz);
            return fmt.format((Date)value);
        }
        if (value instanceof TimeOfDay)
        {
            TimeOfDay tod = (TimeOfDay)value;
            return String.format("%02d:%02d:%02d", tod.getHour(), tod.getMinute(), tod.getSecond());
        }
        return value.toString();
    }

    /**
     * Reads a value of the given attribute type from its XML text; null text gives null.
     */
    public static Object fromXmlString(byte type, String text, TimeZone tz)
    {
        return text == null ? null : fromXmlString(getTypeXmlElement(type), text, tz);
    }

    private static Object fromXmlString(String el, String rawText, TimeZone tz)
    {
        if (el.equals(TEXT_VAL))
        {
            return rawText;
        }
        String text = rawText.trim();
        switch (el)
        {
            case BOOLEAN_VAL:
                if (text.equals("true"))
                    return Boolean.TRUE;
                if (text.equals("false"))
                    return Boolean.FALSE;
                throw new IllegalArgumentException("Invalid boolean value: " + text);
            case NUMBER_VAL:
            case CURRENCY_VAL:
                return Double.valueOf(text);
            case DATE_VAL:
                return YearMonthDay.fromString(text);
            case DATETIME_VAL:
                try
                {
                    SimpleDateFormat fmt = new SimpleDateFormat(DATETIME_PATTERN);
                    fmt.setTimeZone(tz);
                    fmt.setLenient(false);
                    return fmt.parse(text);
                }
                catch (ParseException ex)
                {
                    throw new IllegalArgumentException("Invalid date-time value: " + text, ex);
                }
            case TIME_VAL:
                return TimeOfDay.parse(text);
            default:
                throw new IllegalArgumentException("Unexpected attribute value element: " + el);
        }
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    /** The XML text of a value of the given attribute type (null for an unknown value). */
    public static String toXmlString(Object value, byte type, TimeZone tz)
    {
        return value == null || value == Uncertain.INSTANCE ? null : toXmlString(value, tz);
    }
}
