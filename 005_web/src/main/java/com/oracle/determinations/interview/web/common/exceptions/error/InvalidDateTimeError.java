/*
 * A control format error for a date-time that cannot exist in a given time zone. It stores the
 * zone and builds its message from the zone id.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.DateTimeInputControl;

import java.io.Serializable;
import java.util.TimeZone;

public class InvalidDateTimeError extends ControlValueFormatError implements Serializable{
    private static final long serialVersionUID = 6449410039612495378L;
    private final String message;
    private final TimeZone tz;

    public InvalidDateTimeError(DateTimeInputControl ctrl, String rawValue, TimeZone tz) {
        super(ctrl, rawValue);
        this.tz = tz;
        // Calls tz.getID, so the time zone passed in must not be null.
        message = rawValue + " does not exist in the timezone '" + tz.getID() + "'";
    }

    /**
     * Returns the zone's id string, not the TimeZone object.
     */
    public String getTimeZone() {
        return tz.getID();
    }

    @Override
    public String getMessage() {
        return message;
    }
}
