/*
 * Stand-in for the interview engine host: a control of an interview screen (only the type is used).
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import java.util.Map;

public interface InterviewControl
{
    /* ADDED-BY-005: members the web interview library calls */
    String getId();

    InterviewScreen getScreen();

    InterviewSession getInterviewSession();

    InterviewControlContainer getParent();

    /** The instance the control is about. */
    InterviewInstanceIdentifier getContext();

    ControlTemplate getControlTemplate();

    ControlStateRule getControlStateRule();

    ControlState getControlState();

    boolean isVisible();

    String getRawText();

    String getText();

    String getTextStyle();

    int getControlWidth();

    Map<String, String> getProperties();

    String getRawCustomRenderURL();

    boolean isUserSetCaption();
}
