/*
 * Converts dates to and from the digit numbers and display text used for statistics periods, and
 * clears a date down to the start of its period. Each supported calendar field, YEAR through
 * SECOND, maps to a number pattern and a display pattern; any other field throws
 * IllegalArgumentException in every public method. formatFriendlyDate turns a timestamp into
 * relative text for a given zone and locale.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.LocalizableMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for usage statistics. A date "truncated" to a calendar field keeps that field and
 * the larger ones and drops the rest. As a number it is written digit by digit, e.g. to the hour
 * 2024-03-05 14:27 gives 2024030514; that is the form of the created_/last_modified_ year, month,
 * day and hour columns. The default time zone is used throughout, as for the stored timestamps.
 */
public final class DateUtil
{
    private DateUtil()
    {
    }

    /**
     * Number pattern for each supported calendar field.
     *
     * @throws IllegalArgumentException for any other field
     */
    private static String getLongPattern(final int calendarField)
    {
        // Each pattern adds digits for one smaller field, so the digit count grows from 4 for YEAR
        // to 14 for SECOND.
        switch (calendarField)
        {
            case Calendar.YEAR:
                return "yyyy";
            case Calendar.MONTH:
                return "yyyyMM";
            case Calendar.DAY_OF_MONTH:
                return "yyyyMMdd";
            case Calendar.HOUR_OF_DAY:
                return "yyyyMMddHH";
            case Calendar.MINUTE:
                return "yyyyMMddHHmm";
            case Calendar.SECOND:
                return "yyyyMMddHHmmss";
            default:
                throw new IllegalArgumentException("Unsupported calendar field: " + calendarField);
        }
    }

    /**
     * Display pattern for each supported calendar field.
     */
    private static String getStringPattern(final int calendarField)
    {
        switch (calendarField)
        {
            case Calendar.YEAR:
                return "yyyy";
            case Calendar.MONTH:
                return "yyyy-MM";
            case Calendar.DAY_OF_MONTH:
                return "yyyy-MM-dd";
            case Calendar.HOUR_OF_DAY:
                // The trailing 00 is literal text, so 14:27 by hour shows as 2024-03-05 14:00.
                return "yyyy-MM-dd HH:00";
            case Calendar.MINUTE:
                return "yyyy-MM-dd HH:mm";
            case Calendar.SECOND:
                return "yyyy-MM-dd HH:mm:ss";
            default:
                throw new IllegalArgumentException("Unsupported calendar field: " + calendarField);
        }
    }

    /**
     * The date truncated to the field, as a number (e.g. 202403 for March 2024 by month).
     */
    public static long formatAsTruncatedLong(final Date date, final int calendarField)
    {
        // A new format is made per call, so none is shared between threads; e.g. 2024-03-05 14:27
        // by DAY_OF_MONTH formats as 20240305 and parses to that long.
        return Long.parseLong(new SimpleDateFormat(getLongPattern(calendarField)).format(date));
    }

    /**
     * Reverse of {@link #formatAsTruncatedLong}: the first instant of the period the number names.
     *
     * @throws ParseException when the number does not fit the field's pattern
     */
    public static Date parseFromTruncatedLong(final long value, final int calendarField) throws ParseException
    {
        final String pattern = getLongPattern(calendarField);
        final String text = Long.toString(value);
        // Each pattern letter is one digit, so text length must equal pattern length; e.g. 999 by
        // YEAR has 3 digits against 4 and is refused.
        if (text.length() != pattern.length())
        {
            throw new ParseException("Value " + value + " does not match pattern " + pattern, 0);
        }
        final SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing refuses out-of-range parts instead of rolling them over, so 202413 by
        // MONTH throws rather than meaning January 2025.
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * The date truncated to the field, as display text (e.g. "2024-03" by month).
     */
    public static String formatAsTruncatedString(final Date date, final int calendarField)
    {
        return new SimpleDateFormat(getStringPattern(calendarField)).format(date);
    }

    /**
     * The first instant of the period of the given field that holds the date.
     */
    public static Date truncate(final Date date, final int calendarField)
    {
        // Called only to throw for an unsupported field; the pattern itself is not used.
        getLongPattern(calendarField);
        // Fields are cleared from the smallest upward, stopping at the requested one; e.g.
        // 2024-03-05 14:27:33.120 by MONTH becomes 2024-03-01 00:00:00.000 in the default zone.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        if (calendarField == Calendar.SECOND)
        {
            return cal.getTime();
        }
        cal.set(Calendar.SECOND, 0);
        if (calendarField == Calendar.MINUTE)
        {
            return cal.getTime();
        }
        cal.set(Calendar.MINUTE, 0);
        if (calendarField == Calendar.HOUR_OF_DAY)
        {
            return cal.getTime();
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (calendarField == Calendar.DAY_OF_MONTH)
        {
            return cal.getTime();
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (calendarField == Calendar.MONTH)
        {
            return cal.getTime();
        }
        // Reached only for YEAR, which ends on January 1 at midnight.
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        return cal.getTime();
    }

    /**
     * A date as people read it in the given zone and locale: "Today at {0}" or "Yesterday at {0}"
     * with the time for the last two days, otherwise the date and time. A null date gives an empty
     * message.
     */
    public static LocalizableMessage formatFriendlyDate(final Date date, final TimeZone timeZone, final Locale locale)
    {
        if (date == null)
        {
            return new LocalizableMessage("", true);
        }
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        timeFormat.setTimeZone(timeZone);
        // Both calendars use the caller's zone, so "today" means the viewer's local day rather
        // than the server's.
        final Calendar now = Calendar.getInstance(timeZone, locale);
        final Calendar then = Calendar.getInstance(timeZone, locale);
        then.setTime(date);
        if (isSameDay(now, then))
        {
            return new LocalizableMessage("Today at {0}", timeFormat.format(date));
        }
        // Stepping back one day rolls over month and year ends, so a date on 31 December is still
        // Yesterday on 1 January.
        now.add(Calendar.DAY_OF_MONTH, -1);
        if (isSameDay(now, then))
        {
            return new LocalizableMessage("Yesterday at {0}", timeFormat.format(date));
        }
        // Every other date, including one later than today, gets the locale's medium date with
        // short time.
        final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        dateTimeFormat.setTimeZone(timeZone);
        return new LocalizableMessage(dateTimeFormat.format(date), true);
    }

    private static boolean isSameDay(final Calendar a, final Calendar b)
    {
        // Year plus day of year identifies a calendar day; comparing day of year alone would match
        // the same date in different years.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
