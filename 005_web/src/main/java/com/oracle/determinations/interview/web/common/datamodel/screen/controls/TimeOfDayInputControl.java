package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.TimeOfDayInputInterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.ScreenModelException;

/**
 * A timeofday input control.
 */
public class TimeOfDayInputControl extends LocalEngineAttributeInputControl {

  /**
   * Constructs a time of day input screen control.
   * @param ctrl An instance of the Web Determinations Engine control.
   * @param parent An instance of the screen control container.
   * @param screen An instance of the parent screen.
   */
  public TimeOfDayInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
    super(ctrl, parent, screen);
    // The check runs after the parent constructor, so a wrong control type is rejected only once
    // the parent has already been built from it.
    if(!(ctrl instanceof TimeOfDayInputInterviewControl)) {
      throw new ScreenModelException("Expected control of type TimeOfDayInputInterviewControl");
    }
  }
}
