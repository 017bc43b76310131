/*
 * A control error that reports a failed captcha check for one control, identified by the id passed
 * to the constructor.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.error.ControlError;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class CaptchaValidationError implements ControlError, Serializable {
    private static final long serialVersionUID = -6958035938976944003L;
    private String ctrlId;

    public CaptchaValidationError(String ctrlId) {
        super();
        this.ctrlId = ctrlId;
    }

    @Override
    public String getControlId() {
        return ctrlId;
    }

    @Override
    public String getMessage() {
        // Returns the same text whatever value was entered, so it never exposes the submitted
        // input.
        return "Invalid value";
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Matches by exact string equality between the control's getId and the stored id.
        return ctrl.getId().equals(ctrlId);
    }
}
