/*
 * Holds a year, month and day checked by isValid in every constructor and in add, so each value is
 * an existing date in years 1 to 9999. Arithmetic and parsing go through java.time.LocalDate, and
 * conversions to and from java.util dates use a calendar switched to pure Gregorian rules.
 * getDateValue and fromValue map dates to consecutive day numbers. The three fields are not final
 * because add moves the date in place.
 */
package com.oracle.determinations.util.datetime;

import java.io.Serializable;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar date without a time of day or a time zone (proleptic Gregorian calendar, years 1 to 9999).
 * Its text form is the ISO form yyyy-MM-dd. {@link #add} moves the date in place, like
 * {@link Calendar#add}.
 */
public final class YearMonthDay implements Comparable<YearMonthDay>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used only by getGMTCalendar.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** The earliest date there is. */
    public static final YearMonthDay EARLIEST = new YearMonthDay(1, 1, 1);

    /** The latest date there is. */
    public static final YearMonthDay LATEST = new YearMonthDay(9999, 12, 31);

    private int year;
    private int month;
    private int day;

    /**
     * @param month 1 to 12
     * @param day   1 to the length of the month
     * @throws InvalidYearMonthDayException when the date does not exist
     */
    public YearMonthDay(int year, int month, int day) {
        if (!isValid(year, month, day)) {
            // makeISODateFormat writes the parts even when they make no date, so the message shows
            // exactly what was given, e.g. 2023-02-30.
            throw new InvalidYearMonthDayException("Invalid date: " + YearMonthDayFormatter.makeISODateFormat(year, month, day));
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * @throws InvalidYearMonthDayException when a part is null or the date does not exist
     */
    public YearMonthDay(Integer year, Integer month, Integer day) {
        // Each part is checked before the int constructor runs; unboxing a null would otherwise
        // throw a NullPointerException instead of this class's exception.
        this(checkNotNull(year), checkNotNull(month), checkNotNull(day));
    }

    private static int checkNotNull(Integer value) {
        if (value == null) {
            throw new InvalidYearMonthDayException("Missing part of date");
        }
        return value;
    }

    private YearMonthDay(LocalDate date) {
        // Shared by fromString and fromValue; the int constructor's range check refuses years that
        // LocalDate allows but this class does not, such as 0 or 10000.
        this(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    /**
     * @return true when all parts are given and make a date that exists between {@link #EARLIEST} and
     *         {@link #LATEST}
     */
    public static boolean isValid(Integer year, Integer month, Integer day) {
        if (year == null || month == null || day == null) {
            return false;
        }
        // The ranges are checked before LocalDate.of is called, so a bad month gives false instead
        // of a DateTimeException.
        if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1) {
            return false;
        }
        // LocalDate supplies the month length and knows leap years, so day 29 of February passes
        // only in a leap year.
        return day <= LocalDate.of(year, month, 1).lengthOfMonth();
    }

    /**
     * Reads the ISO form yyyy-MM-dd.
     *
     * @throws InvalidYearMonthDayException when the text is not a date in that form
     */
    public static YearMonthDay fromString(String text) {
        try {
            // Input is trimmed first; a text that parses but lies outside years 1 to 9999 is
            // refused by the constructor with the same exception type.
            return new YearMonthDay(LocalDate.parse(text.trim()));
        } catch (DateTimeParseException ex) {
            throw new InvalidYearMonthDayException("Invalid date: " + text, ex);
        }
    }

    /**
     * @return the date that the moment falls on in the given time zone
     */
    public static YearMonthDay fromDate(Date date, TimeZone timeZone) {
        GregorianCalendar cal = new GregorianCalendar(timeZone);
        // The same pure Gregorian switch as in DateTime, so the day found agrees with LocalDate
        // for early dates too; a moment whose year falls outside 1 to 9999 is refused by the
        // constructor.
        cal.setGregorianChange(new Date(Long.MIN_VALUE));
        cal.setTime(date);
        return new YearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * @param value a day number as returned by {@link #getDateValue()}
     */
    public static YearMonthDay fromValue(int value) {
        try {
            // 0 gives 1970-01-01 and -1 gives 1969-12-31. Values beyond LocalDate's range become
            // this class's exception, and values inside it but outside years 1 to 9999 are refused
            // by the constructor.
            return new YearMonthDay(LocalDate.ofEpochDay(value));
        } catch (DateTimeException ex) {
            throw new InvalidYearMonthDayException("Invalid date value: " + value, ex);
        }
    }

    /**
     * @return the number of days from 1970-01-01 to this date (negative before it); consecutive dates have
     *         consecutive values
     */
    public int getDateValue() {
        // Always fits an int: valid dates run from -719,162 for 0001-01-01 to 2,932,896 for
        // 9999-12-31.
        return (int) toLocalDate().toEpochDay();
    }

    /**
     * @return { year, month (1-12), day }
     */
    public int[] getYearMonthDay() {
        // A new array on each call, so changing it does not change this date.
        return new int[] { year, month, day };
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * Moves this date by an amount of a calendar field ({@link Calendar#YEAR}, {@link Calendar#MONTH},
     * {@link Calendar#WEEK_OF_YEAR}, {@link Calendar#DAY_OF_MONTH} / {@link Calendar#DATE} /
     * {@link Calendar#DAY_OF_YEAR}). A day past the end of the new month is set to its last day.
     */
    public void add(int calendarField, int amount) {
        LocalDate date = toLocalDate();
        switch (calendarField) {
            // plusYears and plusMonths clamp the day to the end of the new month: the 31st of a
            // month plus one month gives the last day of a shorter month, and 29 February plus one
            // year gives 28 February.
            case Calendar.YEAR:
                date = date.plusYears(amount);
                break;
            case Calendar.MONTH:
                date = date.plusMonths(amount);
                break;
            // WEEK_OF_MONTH is accepted as well, as a plain step of seven days.
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                date = date.plusWeeks(amount);
                break;
            // Calendar.DATE has the same value as DAY_OF_MONTH, so it lands here; DAY_OF_WEEK is
            // also taken as a plain day step.
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
                date = date.plusDays(amount);
                break;
            default:
                throw new IllegalArgumentException("Unsupported calendar field: " + calendarField);
        }
        // The result is checked before any field is written, so a step past 9999-12-31 or before
        // 0001-01-01 throws and leaves this date unchanged.
        if (!isValid(date.getYear(), date.getMonthValue(), date.getDayOfMonth())) {
            throw new InvalidYearMonthDayException("Date out of range: " + date);
        }
        this.year = date.getYear();
        this.month = date.getMonthValue();
        this.day = date.getDayOfMonth();
    }

    /**
     * @return a new GMT calendar set to midnight at the start of this date
     */
    public Calendar getGMTCalendar() {
        GregorianCalendar cal = new GregorianCalendar(GMT);
        cal.setGregorianChange(new Date(Long.MIN_VALUE));
        // clear() zeroes milliseconds, which the six-argument set does not touch; Calendar months
        // run from 0, hence month - 1.
        cal.clear();
        cal.set(year, month - 1, day, 0, 0, 0);
        return cal;
    }

    /**
     * Package-private bridge used by YearMonthDayFormatter.format and by the conversions in this
     * class.
     */
    LocalDate toLocalDate() {
        return LocalDate.of(year, month, day);
    }

    @Override
    public int compareTo(YearMonthDay other) {
        // Year decides first, then month, then day, which matches calendar order; equals relies on
        // the same comparison.
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        return Integer.compare(day, other.day);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof YearMonthDay && compareTo((YearMonthDay) other) == 0;
    }

    @Override
    public int hashCode() {
        // Distinct for every valid date: 2024-03-05 gives (24288+3)*31+5 = 753,026, and the
        // largest, for 9999-12-31, is 3,720,031. The value changes after add, so a date held as a
        // hash key must not be moved.
        return (year * 12 + month) * 31 + day;
    }

    /**
     * @return the ISO form yyyy-MM-dd
     */
    @Override
    public String toString() {
        return YearMonthDayFormatter.makeISODateFormat(year, month, day);
    }
}
