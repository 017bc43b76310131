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
     * SimpleDateFormat is not thread-safe, and these shared static instances are used without
     * locking. Concurrent formatting can corrupt output.
     */
    private final static DateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");
    private final static DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Only the ISO hour format is pinned to UTC, which matches its literal 'Z'. The month, day and
     * display formats use the JVM default time zone.
     */
    private final static DateFormat ISO_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
    private final static DateFormat DISPLAY_HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static {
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

    public String formatDisplayValue() {
        String result = null;
        switch (type) {
            case MONTH:
                result = MONTH_FORMAT.format(value);
                break;
            case DAY:
                result = DAY_FORMAT.format(value);
                break;
            case HOUR:
                result = DISPLAY_HOUR_FORMAT.format(value);
                break;
            default:
                // YEAR takes this path and gives Date.toString() rather than a year string.
                result = value.toString();
                break;
        }
        return result;
    }

    /**
     * This differs from formatDisplayValue only for HOUR, for example "2024-03-05T14:00Z" in UTC
     * versus "2024-03-05 14:00" in local time.
     */
    public String formatISOValue() {
        String result = null;
        switch (type) {
            case MONTH:
                result = MONTH_FORMAT.format(value);
                break;
            case DAY:
                result = DAY_FORMAT.format(value);
                break;
            case HOUR:
                result = ISO_HOUR_FORMAT.format(value);
                break;
            default:
                result = value.toString();
                break;
        }
        return result;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put(JSON_KEY_TYPE, type.name());
        // A null date is written as JSON null. Without the check the formatters would throw.
        obj.put(JSON_KEY_VALUE, value == null ? null : formatISOValue());
        obj.put(JSON_KEY_DISPLAY_VALUE, value == null ? null : formatDisplayValue());
        return obj;
    }
}
