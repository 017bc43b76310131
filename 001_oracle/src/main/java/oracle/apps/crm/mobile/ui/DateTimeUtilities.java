/*
 * Turns ISO date-time strings from the REST layer into display texts in the user's date and time
 * formats: time only, date only, relative day plus time, today-or-date, and durations. Each public
 * method parses through getDate, which tries the plain pattern and then the one with milliseconds.
 * Most methods return the input unchanged when parsing fails. The user's patterns are read from
 * UserSettingsBean on every call, with fixed defaults when a setting is missing or blank.
 * Relative-day labels come from the XLIFF resource bundle, falling back to the key itself.
 */
package oracle.apps.crm.mobile.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Date and time texts of the CRM pages. Values come from the REST services as ISO date-times
 * ("yyyy-MM-dd'T'HH:mm:ssXXX", possibly with milliseconds) and are shown in the user's date and
 * time formats.
 */
public class DateTimeUtilities {

    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String ISO_MILLIS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String DEFAULT_DATE_FORMAT = "MM-dd-yyyy";
    private static final String DEFAULT_TIME_FORMAT = "h:mm a";

    /**
     * Loaded once when the class initialises; getText copes with it being null.
     */
    private static ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

    private DateTimeUtilities() {
    }

    /** Reads an ISO date-time, with or without milliseconds. */
    public static Date getDate(String isoDateTime) throws ParseException {
        try {
            // parse reads from the start of the text, so "2020-03-05T13:30:00.000Z" fails this
            // pattern at ".000" and is read by the millisecond pattern below. XXX accepts "Z" as
            // well as "+01:00". A new formatter is built per call because SimpleDateFormat
            // instances hold parse state.
            return new SimpleDateFormat(ISO_FORMAT).parse(isoDateTime);
        } catch (ParseException e) {
            return new SimpleDateFormat(ISO_MILLIS_FORMAT).parse(isoDateTime);
        }
    }

    /**
     * Compares the calendar year and day of year in the device's default time zone, so any hour on
     * the same local day counts as today; a null date is never today.
     */
    public static boolean isToday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar today = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return today.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    public static String getTimeOnlyString(Date date) {
        // Formats in the default time zone with the user's time pattern, "h:mm a" when unset, for
        // example "2:30 PM".
        return new SimpleDateFormat(getUserTimeFormat()).format(date);
    }

    /** The time of an ISO date-time in the user's time format; other text comes back unchanged. */
    public static String _getTimeOnlyString(String isoDateTime) {
        try {
            return getTimeOnlyString(getDate(isoDateTime));
        } catch (ParseException e) {
            return isoDateTime;
        }
    }

    /** The date of an ISO date-time in the user's date format; other text comes back unchanged. */
    public static String _getDateOnlyString(String isoDateTime) {
        try {
            return new SimpleDateFormat(getUserDateFormat()).format(getDate(isoDateTime));
        } catch (ParseException e) {
            return isoDateTime;
        }
    }

    /**
     * "Today", "Yesterday" or "Tomorrow" (or the date) followed by the time, for an ISO date-time;
     * other text comes back unchanged.
     */
    public static String getRelativeDateTimeText(String isoDateTime) {
        Date date;
        try {
            date = getDate(isoDateTime);
        } catch (ParseException e) {
            return isoDateTime;
        }
        // yesterday and tomorrow are now shifted by one day, and isSameDay compares only their
        // date fields, so the time of day does not matter. For an instant two days ago none of the
        // labels match, and the result is the date plus the time, for example "03-03-2020 2:30 PM"
        // with the default patterns.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String dayText;
        if (isToday(date)) {
            dayText = getText("Day_Today");
        } else if (isSameDay(day, yesterday)) {
            dayText = getText("RelativeYesterday");
        } else if (isSameDay(day, tomorrow)) {
            dayText = getText("Day_Tomorrow");
        } else {
            dayText = new SimpleDateFormat(getUserDateFormat()).format(date);
        }
        return dayText + " " + getTimeOnlyString(date);
    }

    /**
     * For a date-time in the user's "date time" format (or ISO): the time alone when it is today,
     * otherwise the date. Text that is neither comes back unchanged.
     */
    public static String getTodayOrDateText(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        Date date;
        try {
            // Tries the user's combined pattern first, so with the defaults a text like
            // "03-05-2020 2:30 PM" parses here; ISO is the second attempt.
            date = new SimpleDateFormat(getUserDateFormat() + " " + getUserTimeFormat()).parse(dateTime);
        } catch (ParseException e) {
            try {
                date = getDate(dateTime);
            } catch (ParseException e1) {
                return dateTime;
            }
        }
        // A time today gives only the time, for example "2:30 PM"; any other day gives only the
        // date.
        if (isToday(date)) {
            return getTimeOnlyString(date);
        }
        return new SimpleDateFormat(getUserDateFormat()).format(date);
    }

    /**
     * Time from start to end (ISO date-times) as days, hours and minutes, for example "2d 3h 5m";
     * blank when either is missing or not a date-time.
     */
    public static String _getDuration(Object startTime, Object endTime) {
        if (startTime == null || endTime == null) {
            return "";
        }
        long millis;
        try {
            // The absolute difference is used, so swapping start and end gives the same text; any
            // seconds are dropped below.
            millis = Math.abs(getDate(endTime.toString()).getTime() - getDate(startTime.toString()).getTime());
        } catch (ParseException e) {
            return "";
        }
        // Hours and minutes are remainders after the larger units. For example, 183,900,000 ms
        // gives days 2, toHours 51 % 24 = 3 and toMinutes 3065 % 60 = 5, so "2d 3h 5m". Ninety
        // minutes gives "1h 30m", and under a minute gives "0m".
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        StringBuilder duration = new StringBuilder();
        if (days > 0) {
            duration.append(days).append("d ");
        }
        // Hours are written whenever days are, even as "0h", so a result such as "1d 0h 5m" keeps
        // all three units.
        if (days > 0 || hours > 0) {
            duration.append(hours).append("h ");
        }
        duration.append(minutes).append("m");
        return duration.toString();
    }

    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    private static String getText(String key) {
        // A missing bundle or key yields the key itself, for example "Day_Today", instead of a
        // MissingResourceException.
        return resourceBundle != null && resourceBundle.containsKey(key) ? resourceBundle.getString(key) : key;
    }

    private static String getUserDateFormat() {
        return getUserSetting("DateFormat", DEFAULT_DATE_FORMAT);
    }

    private static String getUserTimeFormat() {
        return getUserSetting("TimeFormat", DEFAULT_TIME_FORMAT);
    }

    /**
     * A null bean, a null value or a blank value gives the default. The value is then used as a
     * SimpleDateFormat pattern, so a malformed one throws IllegalArgumentException in the caller.
     */
    private static String getUserSetting(String setting, String defaultValue) {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object value = userSettingsBean != null ? userSettingsBean.get(setting) : null;
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return value.toString();
    }
}
