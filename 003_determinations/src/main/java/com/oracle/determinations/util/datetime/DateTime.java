/*
 * Pairs a YearMonthDay with a TimeOfDay and converts them to and from java.util calendar time in a
 * chosen zone. Both conversion paths go through newCalendar, so reading a Timestamp and building a
 * Calendar use the same pure Gregorian rules as YearMonthDay. Ordering, equality and hashing all
 * delegate to the two parts, date first.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and a time of day without a time zone.
 */
public final class DateTime implements Comparable<DateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final YearMonthDay date;
    private final TimeOfDay time;

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this(new YearMonthDay(year, month, day), new TimeOfDay(hour, minute, second));
    }

    /**
     * Stores the given objects without copying; because YearMonthDay.add moves a date in place, a
     * later add on the passed date also moves this DateTime.
     */
    public DateTime(YearMonthDay date, TimeOfDay time) {
        this.date = date;
        this.time = time;
    }

    /**
     * The date and time of day that the moment shows in the given time zone.
     */
    public DateTime(Timestamp timestamp, TimeZone timeZone) {
        Calendar cal = newCalendar(timeZone);
        cal.setTimeInMillis(timestamp.getTime());
        // Calendar months run from 0, hence the +1; the timestamp's milliseconds are kept in the
        // TimeOfDay.
        this.date = new YearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        this.time = new TimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND));
    }

    private static Calendar newCalendar(TimeZone timeZone) {
        GregorianCalendar cal = new GregorianCalendar(timeZone);
        // Moving the Julian-to-Gregorian switch to the earliest instant makes the calendar
        // proleptic Gregorian like LocalDate, so early dates are not read as Julian; clear()
        // resets every field so no part of the current time leaks into later set calls.
        cal.setGregorianChange(new Date(Long.MIN_VALUE));
        cal.clear();
        return cal;
    }

    public YearMonthDay getDate() {
        return date;
    }

    public TimeOfDay getTime() {
        return time;
    }

    /**
     * @return a new calendar of the given time zone set to this date and time
     */
    public Calendar toCalendar(TimeZone timeZone) {
        Calendar cal = newCalendar(timeZone);
        int[] ymd = date.getYearMonthDay();
        cal.set(ymd[0], ymd[1] - 1, ymd[2], time.getHour(), time.getMinute(), time.getSecond());
        // The six-argument set does not touch milliseconds, so they need their own call.
        cal.set(Calendar.MILLISECOND, time.getMillisecond());
        return cal;
    }

    @Override
    public int compareTo(DateTime other) {
        int c = date.compareTo(other.date);
        return c != 0 ? c : time.compareTo(other.time);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTime && compareTo((DateTime) other) == 0;
    }

    @Override
    public int hashCode() {
        return date.hashCode() * 31 + time.hashCode();
    }

    /**
     * @return the ISO form yyyy-MM-ddTHH:mm:ss
     */
    @Override
    public String toString() {
        // When the time has milliseconds they are appended as well, e.g. 0001-01-01T00:00:00.250.
        return date + "T" + time;
    }
}
