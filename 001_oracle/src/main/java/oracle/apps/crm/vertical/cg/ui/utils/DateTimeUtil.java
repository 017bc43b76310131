/*
 * Static date helpers for the list pages, built on DateUtils: formatting and parsing REST dates
 * and date-times, day bounds, minute differences, log and stamp durations, and the today and
 * relative labels shown with appointments. Parsers return null on bad input, and the display
 * methods hand such input back unchanged. Display patterns are read from UserSettingsBean on every
 * call, falling back to "MM-dd-yyyy" and "h:mm a". The two public DateFormat fields are shared
 * static instances.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Date and time helpers of the consumer goods pages: the REST date ("yyyy-MM-dd") and date-time
 * ("yyyy-MM-dd'T'HH:mm:ssXXX") formats, day bounds, durations and the relative texts of the lists.
 * The formatting and the day arithmetic are those of DateUtils.
 */
public class DateTimeUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String ZULU_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** REST date-time format with offset, for example "2020-03-05T14:30:00+01:00". */
    public static final DateFormat dateTimeFormat = new SimpleDateFormat(DateUtils.DATE_TIME_FORMAT);
    /** REST date-time in UTC with milliseconds, for example "2020-03-05T13:30:00.000Z". */
    public static final DateFormat zuluTimeFormat = new SimpleDateFormat(ZULU_TIME_FORMAT);

    private DateTimeUtil() {
    }

    public static String dateToString(Date date) {
        // Uses the device's default time zone, so a late-evening instant can fall on a different
        // date than it would in UTC.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static String datetimeToString(Date date) throws ParseException {
        return DateUtils.datetimeToString(date, DateUtils.DATE_TIME_FORMAT);
    }

    public static String getCurrentDate() {
        return DateUtils.currentTimeToString();
    }

    public static String getCurrentDate(DateFormat format) {
        return format.format(new Date());
    }

    /**
     * Reads the date part ("yyyy-MM-dd") of a REST date or date-time; null when the text is null or
     * not a date.
     */
    public static Date stringToDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            // parse reads only the leading "yyyy-MM-dd", so "2020-03-05T14:30:00+01:00" gives
            // local midnight of 5 March and the rest is ignored.
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads a REST date-time with offset, with or without milliseconds; null when it is neither.
     */
    public static Date stringToDatetime(String datetime) {
        // The plain pattern is tried first. When it yields null,
        // CommonConstants.INPUTDATE_COMP_TIME_FORMAT with an offset suffix is tried. A null text
        // gives null from both.
        Date result = stringToDatetimeWithFormat(datetime, DateUtils.DATE_TIME_FORMAT);
        if (result == null) {
            result = stringToDatetimeWithFormat(datetime, CommonConstants.INPUTDATE_COMP_TIME_FORMAT + "XXX");
        }
        return result;
    }

    public static Date stringToDatetimeWithFormat(String datetime, String format) {
        if (datetime == null) {
            return null;
        }
        // Never throws for null or unparseable text, but a malformed pattern still throws
        // IllegalArgumentException from the SimpleDateFormat constructor.
        try {
            return new SimpleDateFormat(format).parse(datetime);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Local midnight of the given day. */
    public static Date setMinTime(Date date) {
        return DateUtils.getStartOfDay(date);
    }

    /** The day days after date, at the given hour, minute, second and millisecond. */
    public static Date setMaxTime(Date date, int days, int hour, int min, int sec, int milsec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // days is added before the clock fields are set, so setMaxTime(d, 1, 23, 59, 59, 999) is
        // the last millisecond of the next day in the default time zone. Month and year roll over
        // as needed.
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        calendar.set(Calendar.MILLISECOND, milsec);
        return calendar.getTime();
    }

    public static boolean isToday(Date date) {
        // A null date is never today; otherwise both sides are reduced to a start of day by
        // DateUtils and compared with equals.
        return date != null && DateUtils.getStartOfDay(date).equals(DateUtils.getStartOfDay(null));
    }

    /**
     * Minutes from date1 to date2, a started minute counting whole (as DateUtils.getDiffInMinutes);
     * 0 when either text does not parse.
     */
    public static long getDiffInMinutes(String date1String, String date2String, DateFormat format) {
        try {
            long diffInMS = DateUtils.getDateDiff(format.parse(date1String), format.parse(date2String));
            // ceil makes a partial minute count as whole: 61,000 ms gives 1.0167 and so 2, while
            // 60,000 ms gives 1. Two equal times also give 0, so 0 alone does not signal a
            // failure.
            return (long) Math.ceil(diffInMS / (1000.0 * 60));
        } catch (Exception e) {
            CommonLoggingUtils.logException(DateTimeUtil.class, "getDiffInMinutes()", e);
            return 0;
        }
    }

    /** Duration for the logs, for example "1 min 2 sec 345 ms". */
    public static String getDurationFromTimeInMilis(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        // Seconds are the remainder after whole minutes, and milliseconds the remainder after
        // whole seconds: 62,345 ms gives 1 min, 62 − 60 = 2 sec and 345 ms.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        return minutes + " min " + seconds + " sec " + (millis % 1000) + " ms";
    }

    /** Duration shown with the download stamp, as "mm:ss" (minutes may pass 59). */
    public static String getDurationFromTimeInMilisforStamping(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        // For example, 754,000 ms gives 12 min and 754 − 720 = 34 s, so "12:34"; 3,720,000 ms
        // gives "62:00". Milliseconds are dropped.
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * For a REST date-time: the time alone when it is today, otherwise the date, both in the user's
     * formats. Text that is not a date-time comes back unchanged.
     */
    public static String getTodayOrDateText(String datetime) {
        // stringToDatetime also returns null for a null text, so a null input comes back as null.
        Date date = stringToDatetime(datetime);
        if (date == null) {
            return datetime;
        }
        if (isToday(date)) {
            return new SimpleDateFormat(getUserFormat("TimeFormat", "h:mm a")).format(date);
        }
        return new SimpleDateFormat(getUserFormat("DateFormat", "MM-dd-yyyy")).format(date);
    }

    /**
     * For a REST date-time: "Today", "Yesterday" or "Tomorrow" (or the date in the user's format)
     * followed by the time in the user's format. Text that is not a date-time comes back unchanged.
     */
    public static String getRelativeDateTimeText(String datetime) {
        Date date = stringToDatetime(datetime);
        if (date == null) {
            return datetime;
        }
        // Whole days between the two midnights; an hour more or less across a daylight saving
        // change is rounded off.
        long dayOffset = Math.round(DateUtils.getDateDiff(DateUtils.getStartOfDay(null), DateUtils.getStartOfDay(date)) /
                                    (double) TimeUnit.DAYS.toMillis(1));
        String dayText;
        if (dayOffset == 0) {
            dayText = CommonUtilBean.getMessageFailSafe("Header.Today.AppointmentsToday");
        } else if (dayOffset == -1) {
            dayText = CommonUtilBean.getMessageFailSafe("Header.Yesterday.AppointmentsYesterday");
        } else if (dayOffset == 1) {
            dayText = CommonUtilBean.getMessageFailSafe("Header.Tomorrow.AppointmentsTomorrow");
        } else {
            dayText = new SimpleDateFormat(getUserFormat("DateFormat", "MM-dd-yyyy")).format(date);
        }
        return dayText + " " + new SimpleDateFormat(getUserFormat("TimeFormat", "h:mm a")).format(date);
    }

    /**
     * The setting's text becomes a SimpleDateFormat pattern, so a malformed one throws
     * IllegalArgumentException in the caller.
     */
    private static String getUserFormat(String setting, String defaultFormat) {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object format = userSettingsBean != null ? userSettingsBean.get(setting) : null;
        if (format == null || format.toString().trim().isEmpty()) {
            return defaultFormat;
        }
        return format.toString();
    }
}
