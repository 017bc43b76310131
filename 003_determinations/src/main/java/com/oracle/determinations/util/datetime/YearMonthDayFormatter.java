/*
 * Wraps one pattern in two java.time formatters: a lenient one for output and a strict one for
 * input, so format writes any date while parse refuses days that do not exist. Parsed parts go to
 * the YearMonthDay constructor, so its range rules apply too. makeISODateFormat serves
 * YearMonthDay's text form and its error messages.
 */
package com.oracle.determinations.util.datetime;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * Formats and reads dates with a pattern in the letters of {@link java.text.SimpleDateFormat}
 * (e.g. yyyy-MM-dd, dd/MM/yyyy).
 */
public class YearMonthDayFormatter {

    public static final YearMonthDayFormatter ISO_FORMATTER = new YearMonthDayFormatter("yyyy-MM-dd");

    private final String pattern;
    private final DateTimeFormatter formatter;

    /** reads strictly: a day past the end of the month is refused, not moved */
    private final DateTimeFormatter parser;

    /**
     * @throws IllegalArgumentException when the pattern is not valid
     */
    public YearMonthDayFormatter(String pattern) {
        this.pattern = pattern;
        this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        // Under the strict resolver a yyyy pattern yields a year of era, which cannot resolve
        // without an era, so the era defaults to 1; a day such as 31 April then fails instead of
        // becoming 30 April.
        this.parser = new DateTimeFormatterBuilder().appendPattern(pattern).parseDefaulting(ChronoField.ERA, 1)
                .toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);
    }

    public String getPattern() {
        return pattern;
    }

    public String format(YearMonthDay date) {
        return formatter.format(date.toLocalDate());
    }

    /**
     * @throws InvalidYearMonthDayException when the text does not match the pattern or is no date
     */
    public YearMonthDay parse(String text) {
        try {
            TemporalAccessor parsed = parser.parse(text.trim());
            // Takes the resolved proleptic year when there is one and the year of era otherwise;
            // with the era defaulted to 1, both agree for years from 1 on.
            int year = parsed.isSupported(ChronoField.YEAR) ? parsed.get(ChronoField.YEAR) : parsed.get(ChronoField.YEAR_OF_ERA);
            return new YearMonthDay(year, parsed.get(ChronoField.MONTH_OF_YEAR), parsed.get(ChronoField.DAY_OF_MONTH));
        } catch (DateTimeParseException ex) {
            throw new InvalidYearMonthDayException("Date '" + text + "' does not match the format " + pattern, ex);
        }
    }

    public static String format(String pattern, YearMonthDay date) {
        // Builds a new formatter on each call; for repeated use, keep an instance.
        return new YearMonthDayFormatter(pattern).format(date);
    }

    /**
     * @return the parts in the form yyyy-MM-dd whether or not they make a date that exists (e.g. for an
     *         error message); a missing part is written as 0
     */
    public static String makeISODateFormat(Integer year, Integer month, Integer day) {
        // Missing parts become 0 and short numbers are zero-padded: (5, null, 7) gives 0005-00-07.
        return String.format("%04d-%02d-%02d", year == null ? 0 : year, month == null ? 0 : month, day == null ? 0 : day);
    }
}
