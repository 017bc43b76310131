/*
 * Abstract captcha control; subclasses check the submitted input parameters against the session
 * context and generate the answers they keep there.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.util.Map;

public abstract class CaptchaControl extends LocalEngineControl {

    public CaptchaControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
    }

    public abstract boolean isValid(Map<String, String> inputParams, SessionContext ctx);

    public abstract void generateCaptchaAnswers(SessionContext ctx);
 
}
