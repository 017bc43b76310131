/*
 * Stand-in for the rules engine host: formats and parses values with the formats of a formatter
 * configuration.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DefaultFormatter implements Formatter
{
    private final FormatterConfiguration config;
    private final TimeZone timeZone;

    public DefaultFormatter(FormatterConfiguration config)
    {
        this.config = config;
        this.timeZone = TimeZone.getTimeZone(config.getTimeZone());
    }

    private static DecimalFormatSymbols symbols()
    {
        return DecimalFormatSymbols.getInstance(Locale.US);
    }

    public DoublePrecisionFormatter getNumberOutputFormat()
    {
        return new DoublePrecisionFormatter(config.getNumberOutputFormat(), symbols());
    }

    public DoublePrecisionFormatter getUnformattedNumberFormat()
    {
        return new DoublePrecisionFormatter("#0.##########", symbols());
    }

    public DoublePrecisionFormatter getCurrencyOutputFormat()
    {
        return new DoublePrecisionFormatter(config.getCurrencyOutputFormat(), symbols());
    }

    public YearMonthDayFormatter getDateOutputFormat()
    {
        return new YearMonthDayFormatter(config.getDateOutputFormat());
    }

    public TimeFormatter getTimeOutputFormat()
    {
        return new TimeFormatter(config.getTimeOutputFormat());
    }

    public DateTimeFormatter getDatetimeOutputFormat()
    {
        return new DateTimeFormatter(config.getDateTimeOutputFormat(), timeZone, Locale.US);
    }

    public String format(byte valueType, Object value, Attribute attribute, String format)
    {
        if (value == null)
        {
            return null;
        }
        if (value == Uncertain.INSTANCE)
        {
            return config.getFormatterStrings(null).get("uncertain-val");
        }
        switch (valueType)
        {
            case AttributeType.BOOLEAN:
                return config.getFormatterStrings(null).get(((Boolean)value) ? "true-val" : "false-val");
            case AttributeType.NUMBER:
                return getNumberOutputFormat().format((Double)value);
            case AttributeType.CURRENCY:
                return getCurrencyOutputFormat().format((Double)value);
            case AttributeType.DATE:
                return getDateOutputFormat().format((YearMonthDay)value);
            case AttributeType.TIMEOFDAY:
                return getTimeOutputFormat().format((TimeOfDay)value);
            case AttributeType.DATETIME:
                SimpleDateFormat df = new SimpleDateFormat(config.getDateTimeOutputFormat());
                df.setTimeZone(timeZone);
                return df.format((Date)value);
            default:
                return value.toString();
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not a value of the type
     */
    public Object parse(byte valueType, String text, Attribute attribute)
    {
        try
        {
            switch (valueType)
            {
                case AttributeType.BOOLEAN:
                    return Boolean.valueOf(text.equalsIgnoreCase("true") || text.equals(config.getFormatterStrings(null).get("true-val")));
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    Double d = DoublePrecisionFormatter.parse(config.getNumberOutputFormat(), symbols(), text, true);
                    if (d == null)
                    {
                        throw new IllegalArgumentException("Not a number: " + text);
                    }
                    return d;
                case AttributeType.DATE:
                    return getDateOutputFormat().parse(text);
                case AttributeType.TIMEOFDAY:
                    return getTimeOutputFormat().parse(text);
                case AttributeType.DATETIME:
                    SimpleDateFormat df = new SimpleDateFormat(config.getDateTimeOutputFormat());
                    df.setTimeZone(timeZone);
                    df.setLenient(false);
                    return df.parse(text);
                default:
                    return text;
            }
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException("Not a value of type " + AttributeType.toString(valueType) + ": " + text, ex);
        }
    }
}
