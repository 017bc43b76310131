/*
 * Pairs a grouping granularity with the Date that starts the group, and renders that date two ways
 * for JSON. formatISOValue gives a machine form and formatDisplayValue a readable one, and
 * toJsonObject emits both with the type name. The formatters are shared static SimpleDateFormat
 * instances, and every use goes through the private format helper, which locks the instance.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents a group of deployment statistics.
 */
public class DeploymentStatisticsGroup implements JsonParseableObject {

    private final static String JSON_KEY_TYPE = "groupType";
    private final static String JSON_KEY_VALUE = "value";
    private final static String JSON_KEY_DISPLAY_VALUE = "displayValue";

    /**
     * SimpleDateFormat is not thread-safe, so each format call on these shared static instances
     * locks the instance it uses.
     */
    private final static DateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy");
    private final static DateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    private final static DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Only the ISO hour format is pinned to UTC, which matches its literal 'Z'. The year, month, day
     * and display formats use the JVM default time zone.
     */
    private final static DateFormat ISO_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
    private final static DateFormat DISPLAY_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static {
        // Runs once at class load, before any formatting, so every HOUR ISO value is rendered in
        // UTC.
        ISO_HOUR_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    private final DeploymentStatisticsGroupType type;
    private final Date value;

    public DeploymentStatisticsGroup(DeploymentStatisticsGroupType type, Date value) {
        this.type = type;
        this.value = value;
    }

    public DeploymentStatisticsGroupType getType() {
        return type;
    }

    /**
     * @return Date that this group represents
     */
    public Date getValue() {
        return value;
    }

    /**
     * YEAR, MONTH and DAY give the same text as formatISOValue. Only HOUR differs, using the local
     * "yyyy-MM-dd HH:mm" form without the UTC 'Z'. A null value throws here, so callers must check
     * it first, as toJsonObject does.
     */
    public String formatDisplayValue() {
        String result = null;
        switch (type) {
            case YEAR:
                result = format(YEAR_FORMAT, value);
                break;
            case MONTH:
                result = format(MONTH_FORMAT, value);
                break;
            case DAY:
                result = format(DAY_FORMAT, value);
                break;
            case HOUR:
                result = format(DISPLAY_HOUR_FORMAT, value);
                break;
            default:
                // Any other type gives Date.toString().
                result = value.toString();
                break;
        }
        return result;
    }

    /**
     * HOUR renders in UTC with a trailing Z. For example, the same instant could read "2020-03-01
     * 14:00" for display but "2020-03-01T13:00Z" here in a UTC+1 default zone.
     */
    public String formatISOValue() {
        String result = null;
        switch (type) {
            case YEAR:
                result = format(YEAR_FORMAT, value);
                break;
            case MONTH:
                result = format(MONTH_FORMAT, value);
                break;
            case DAY:
                result = format(DAY_FORMAT, value);
                break;
            case HOUR:
                result = format(ISO_HOUR_FORMAT, value);
                break;
            default:
                result = value.toString();
                break;
        }
        return result;
    }

    /**
     * Locks the given formatter for the call, since SimpleDateFormat keeps mutable state and these
     * instances are shared across threads.
     */
    private static String format(DateFormat format, Date date) {
        synchronized (format) {
            return format.format(date);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put(JSON_KEY_TYPE, type.name());
        // A null date yields null for both value keys instead of reaching the formatters, which
        // would throw on it.
        obj.put(JSON_KEY_VALUE, value == null ? null : formatISOValue());
        obj.put(JSON_KEY_DISPLAY_VALUE, value == null ? null : formatDisplayValue());
        return obj;
    }
}
