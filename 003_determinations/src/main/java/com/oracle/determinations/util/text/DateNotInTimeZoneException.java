/*
 * Raised by DateTimeFormatter.parse when text parses in GMT but not in the requested zone, whose
 * ID the message names.
 */
package com.oracle.determinations.util.text;

import java.util.TimeZone;

public class DateNotInTimeZoneException extends IllegalArgumentException {

    private static final long serialVersionUID = -4749320011075045048L;

    public DateNotInTimeZoneException(String date, TimeZone tz) {
        super("The specified date '" + date + "' does not exist in the time zone '" + tz.getID() + "'.");
    }
}
