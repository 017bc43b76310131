/*
 * A captcha control that accepts every submission and generates no answers.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.util.Map;

/**
 * Instance of the captcha control that accepts every submission. Implemented as a no-op.
 */
public class DefaultCaptchaControl extends CaptchaControl {

    public DefaultCaptchaControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
    }

    /**
     * Returns true whatever was submitted, so the submission is never rejected here.
     */
    public boolean isValid(Map<String,String> submittedValues, SessionContext ctx) {
        return true;
    }

    public void generateCaptchaAnswers(SessionContext ctx) {
        // no-op
    }
}
