/*
 * An exception, and also a control error, raised when more than one signature image arrives for
 * one signature control. It records the control's raw id for use in the message and in isRelated.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.SignatureControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * Thrown when multiple signature images are submitted for a signature control.
 */
public class MultipleSignatureImageError extends WebInterviewException implements ControlError, Serializable {
    private static final long serialVersionUID = 4456864427725276251L;
    private final String controlId;

    /**
     * The raw id appears both in the message text and in the stored field, so both always name the
     * same control.
     */
    public MultipleSignatureImageError(SignatureControl ctrl) {
        super("multiple signature images submitted for control: " + ctrl.getRawId());
        this.controlId = ctrl.getRawId();

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Compares the given control's getId with the raw id stored at construction, using exact
        // string equality.
        return ctrl.getId().equals(controlId);
    }
}
