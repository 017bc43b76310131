/*
 * A date format error, carrying the inherited pattern, example and minimum year, whose message
 * says the entered date does not exist.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.DateInputControl;

import java.io.Serializable;

public class InvalidDateError extends DateValueFormatError implements Serializable {
    private static final long serialVersionUID = 1244368792455820698L;
    private final String message;

    public InvalidDateError(DateInputControl ctrl, String rawValue, Formatter formatter) {
        super(ctrl, rawValue, formatter);
        // For raw value X the message is "X does not exist."; the getMessage override below
        // returns it instead of the parent's default.
        message = rawValue  + " does not exist.";
    }

    @Override
    public String getMessage() {
        return message;
    }
}
