/*
 * Extends the control format error with the currency pattern of the formatter and a sample amount
 * written in that pattern. The sample shows the user what valid input looks like.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.InputControl;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.io.Serializable;

public class CurrencyValueFormatError extends ControlValueFormatError implements Serializable {
    private static final long serialVersionUID = 6873901942133667153L;
    private final String format;
    private final String example;

    public CurrencyValueFormatError(InputControl ctrl, String rawVal, Formatter formatter) {
        super(ctrl, rawVal);
        // The formatter must be a DefaultFormatter; any other Formatter implementation causes a
        // ClassCastException here.
        DoublePrecisionFormatter f = ((DefaultFormatter)formatter).getCurrencyOutputFormat();
        this.format = f.getPattern();
        // Formats the shared decimal sample constant, so currency and number errors show the same
        // figure written in different patterns.
        this.example = f.format(NumberValueFormatError.DEC_SAMPLE);
    }

    public String getFormat() {
        return this.format;
    }

    public String getExample() {
        return this.example;
    }
}
