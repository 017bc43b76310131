/*
 * Stand-in for the rules engine host: the formats values are shown and entered in for a region. Plain:
 * one set of formats (ISO dates, 24 hour times, '.' decimals, ',' grouping) and English texts.
 */
package com.oracle.determinations.engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class FormatterConfiguration
{
    private final String region;
    private final TimeZone timeZone;

    public FormatterConfiguration(String region, TimeZone timeZone)
    {
        this.region = region;
        this.timeZone = timeZone;
    }

    public String getRegion()
    {
        return region;
    }

    public String getTimeZone()
    {
        return timeZone.getID();
    }

    /** The texts for true, false, unknown, uncertain and the start of a temporal value. */
    public Map<String, String> getFormatterStrings(String locale)
    {
        Map<String, String> strings = new HashMap<String, String>();
        strings.put("true-val", "Yes");
        strings.put("false-val", "No");
        strings.put("unknown-val", "unknown");
        strings.put("uncertain-val", "uncertain");
        strings.put("temporal-from", "from");
        return strings;
    }

    public List<String> getGroupingSeparators()
    {
        return Arrays.asList(",");
    }

    public char getDecimalSeparator()
    {
        return '.';
    }

    public String getCurrencySymbol()
    {
        return "$";
    }

    public List<String> getCurrencyInputFormats()
    {
        return Arrays.asList("#,##0.00", "#0.##");
    }

    public String getCurrencyOutputFormat()
    {
        return "#,##0.00";
    }

    public List<String> getNumberInputFormats()
    {
        return Arrays.asList("#,##0.##########", "#0.##########");
    }

    public String getNumberOutputFormat()
    {
        return "#,##0.##########";
    }

    public List<String> getDateInputFormats()
    {
        return Arrays.asList("yyyy-MM-dd");
    }

    public String getDateOutputFormat()
    {
        return "yyyy-MM-dd";
    }

    public List<String> getDatetimeInputFormats()
    {
        return Arrays.asList("yyyy-MM-dd HH:mm:ss");
    }

    public String getDateTimeOutputFormat()
    {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public List<String> getTimeInputFormats()
    {
        return Arrays.asList("HH:mm:ss", "HH:mm");
    }

    public String getTimeOutputFormat()
    {
        return "HH:mm:ss";
    }
}
