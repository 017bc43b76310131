/*
 * Stand-in for the interview engine host: a CAPTCHA on a screen; the web layer keeps the answers.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

public class CaptchaInterviewControl extends BaseInterviewControl
{
    public CaptchaInterviewControl(InterviewScreen screen, InterviewControlContainer parent, ControlTemplate template,
            InterviewInstanceIdentifier context)
    {
        super(screen, parent, template, context);
    }
}
