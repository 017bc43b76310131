package com.oracle.determinations.hub.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public enum DeploymentStatisticsGroupType {

    HOUR("yyyyMMddHH"),
    DAY("yyyyMMdd"),
    MONTH("yyyyMM"),
    YEAR("yyyy");

    /**
     * Each constant shares a single SimpleDateFormat, so calls to formatAsLong and
     * parseFromLong synchronize on it. Formatting uses the default time zone.
     */
    private final DateFormat longFormat;

    private DeploymentStatisticsGroupType(String longPattern) {
        this.longFormat = new SimpleDateFormat(longPattern);
    }

    /**
     * @param date a date that falls within the group of the given type
     * @return a long representation of the date formatted for this type's group
     */
    public long formatAsLong(Date date) {
        // The digits parse directly into a long. For example, HOUR at 14:00 on 5 March 2024 gives
        // 2024030514.
        synchronized (this.longFormat) {
            return Long.valueOf(this.longFormat.format(date));
        }
    }

    /**
     * Returns the date at the beginning of the group represented by the given value for this group type. This is the
     * inverse of {@link #formatAsLong(Date)}.
     *
     * @param value a long representing a group of this type
     * @return a date corresponding to the beginning of that period
     * @throws java.text.ParseException   if the value cannot be represented as a date of this type
     */
    public Date parseFromLong(long value) throws ParseException {
        // Parsing is lenient by default, so an out-of-range value such as 20241305 rolls over
        // instead of throwing.
        synchronized (this.longFormat) {
            return this.longFormat.parse(String.valueOf(value));
        }
    }
}
