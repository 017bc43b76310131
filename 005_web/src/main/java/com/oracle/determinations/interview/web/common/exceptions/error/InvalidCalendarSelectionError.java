/*
 * A control format error that adds no state and keeps the parent's message and fields; only its
 * type tells it apart.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.InputControl;

import java.io.Serializable;

public class InvalidCalendarSelectionError extends ControlValueFormatError implements Serializable {
    private static final long serialVersionUID = -3661025546288018053L;

    public InvalidCalendarSelectionError(InputControl ctrl, String rawVal) {
        super(ctrl, rawVal);
    }
}
