/*
 * Immutable hour, minute, second and millisecond value whose constructor enforces every range, so
 * each instance is a real time. Comparison, equality and hashing all go through getTimeValue, the
 * count of milliseconds since midnight. parse reads the colon form that toString writes.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;

/**
 * A time of day without a date or a time zone, to the millisecond. Its text form is HH:mm:ss (with
 * .SSS added when there are milliseconds).
 */
public final class TimeOfDay implements Comparable<TimeOfDay>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int hour;
    private final int minute;
    private final int second;
    private final int millisecond;

    public TimeOfDay(int hour, int minute, int second) {
        this(hour, minute, second, 0);
    }

    /**
     * @throws IllegalArgumentException when a part is out of range
     */
    public TimeOfDay(int hour, int minute, int second, int millisecond) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59
                || millisecond < 0 || millisecond > 999) {
            throw new IllegalArgumentException("Invalid time: " + hour + ":" + minute + ":" + second + "." + millisecond);
        }
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
    }

    /**
     * Reads HH:mm, HH:mm:ss or HH:mm:ss.SSS (24 hour clock).
     *
     * @throws IllegalArgumentException when the text is not a time in one of these forms
     */
    public static TimeOfDay parse(String text) {
        String t = text.trim();
        // Limit -1 keeps trailing empty parts, so "10:30:" gives three parts and fails on the
        // empty seconds instead of passing as 10:30.
        String[] parts = t.split(":", -1);
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid time: " + text);
        }
        try {
            int h = Integer.parseInt(parts[0]);
            int m = Integer.parseInt(parts[1]);
            int s = 0;
            int ms = 0;
            if (parts.length == 3) {
                String sec = parts[2];
                int dot = sec.indexOf('.');
                if (dot >= 0) {
                    // Pads or cuts the fraction to exactly three digits: "5" becomes 500 ms and
                    // "12345" becomes 123 ms, so digits past milliseconds are dropped, not
                    // rounded.
                    String fraction = (sec.substring(dot + 1) + "00").substring(0, 3);
                    ms = Integer.parseInt(fraction);
                    sec = sec.substring(0, dot);
                }
                s = Integer.parseInt(sec);
            }
            // Checked after the numbers are read, so the hour may have one or two digits but the
            // minute must have two: "9:05" is accepted and "09:5" refused. Range errors such as
            // 25:00 come from the constructor.
            if (parts[0].length() > 2 || parts[1].length() != 2) {
                throw new IllegalArgumentException("Invalid time: " + text);
            }
            return new TimeOfDay(h, m, s, ms);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid time: " + text, ex);
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getMillisecond() {
        return millisecond;
    }

    /**
     * @return milliseconds since midnight
     */
    public int getTimeValue() {
        // At most 86,399,999 for 23:59:59.999, well within int; e.g. 01:02:03.004 gives
        // ((1*60+2)*60+3)*1000+4 = 3,723,004.
        return ((hour * 60 + minute) * 60 + second) * 1000 + millisecond;
    }

    @Override
    public int compareTo(TimeOfDay other) {
        return Integer.compare(getTimeValue(), other.getTimeValue());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeOfDay && ((TimeOfDay) other).getTimeValue() == getTimeValue();
    }

    @Override
    public int hashCode() {
        return getTimeValue();
    }

    @Override
    public String toString() {
        String s = String.format("%02d:%02d:%02d", hour, minute, second);
        // Milliseconds are written only when nonzero, so noon prints as 12:00:00, and parse reads
        // either form back.
        return millisecond == 0 ? s : s + String.format(".%03d", millisecond);
    }
}
