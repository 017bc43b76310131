/*
 * A date format error used when a date entered across several input parts is incomplete or
 * invalid, so there is no single raw value to report.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.DateInputControl;

import java.io.Serializable;

public class MultiInputDateFormatError extends ControlValueFormatError implements Serializable {
    private static final long serialVersionUID = 6423725673548745857L;

    public MultiInputDateFormatError(DateInputControl ctrl) {
        // Passes an empty raw value, because no single string represents the parts the user
        // entered.
        super(ctrl, "");
    }

    @Override
    public String getMessage() {
        return "Invalid date. Not all values provide and/or some of the values that were provided are not valid";
    }
}
