/*
 * Extends the control format error with the date-time output pattern and a sample value in that
 * pattern, so the user can see which input is expected.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.DateTimeInputControl;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.Serializable;
import java.util.Date;

public class DateTimeValueFormatError extends ControlValueFormatError implements Serializable {
    private static final long serialVersionUID = -7238462782326425364L;
    private final String format;
    private final String example;

    public DateTimeValueFormatError(DateTimeInputControl ctrl, String rawVal, Formatter formatter) {
        super(ctrl, rawVal);
        // Casts to DefaultFormatter, so any other Formatter implementation throws a
        // ClassCastException.
        DateTimeFormatter f = ((DefaultFormatter)formatter).getDatetimeOutputFormat();
        this.format = f.getPattern();
        // The sample is the moment of construction, so it differs each time the error is created.
        this.example = f.format(new Date());
    }

    public String getFormat() {
        return this.format;
    }

    public String getExample() {
        return this.example;
    }
}
