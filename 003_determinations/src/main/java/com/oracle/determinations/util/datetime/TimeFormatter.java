/*
 * Keeps the pattern for messages and a java.time formatter built from it with the English locale,
 * so am/pm markers do not depend on the default locale. format and parse convert between TimeOfDay
 * and LocalTime.
 */
package com.oracle.determinations.util.datetime;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Formats and reads times of day with a pattern in the letters of {@link java.text.SimpleDateFormat}
 * (e.g. HH:mm:ss, h:mm a).
 */
public class TimeFormatter {

    public static final TimeFormatter DEFAULT_FORMATTER = new TimeFormatter("HH:mm:ss");

    private final String pattern;
    private final DateTimeFormatter formatter;

    /**
     * @throws IllegalArgumentException when the pattern is not valid
     */
    public TimeFormatter(String pattern) {
        this.pattern = pattern;
        this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
    }

    public String getPattern() {
        return pattern;
    }

    public String format(TimeOfDay time) {
        // Milliseconds become nanoseconds: 250 ms is passed as 250,000,000.
        return formatter.format(LocalTime.of(time.getHour(), time.getMinute(), time.getSecond(),
                time.getMillisecond() * 1000000));
    }

    /**
     * @throws IllegalArgumentException when the text does not match the pattern
     */
    public TimeOfDay parse(String text) {
        try {
            LocalTime t = LocalTime.parse(text.trim(), formatter);
            // Nanoseconds are divided, not rounded: 123,999,999 ns gives 123 ms. LocalTime has
            // already enforced the field ranges, so the TimeOfDay constructor cannot refuse them.
            return new TimeOfDay(t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("Time '" + text + "' does not match the format " + pattern, ex);
        }
    }
}
