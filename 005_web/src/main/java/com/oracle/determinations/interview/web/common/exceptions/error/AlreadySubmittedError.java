package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * Error for an action on a session that has already been submitted.
 */
public class AlreadySubmittedError implements com.oracle.determinations.interview.engine.data.error.Error, Serializable {
    private static final long serialVersionUID = -245058304826512189L;

    /**
     * A submitted session concerns the whole interview, so no single control is marked.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }

    @Override
    public String getMessage() {
        // Fixed text; the error carries no state.
        return "The interview has already been submitted.";
    }

}
