package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * Text input control.
 */
public class TextInputControl extends LocalEngineAttributeInputControl {

  public TextInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
    super(ctrl, parent, screen);
  }
  
  /**
   * Convert a raw value to a more representative value if there is an enumeration.
   * @return The expanded value of the raw value.
   */
  protected Object toObjectValue(String stringValue) {
    // an empty value without an enumeration is left as it is; do not try to expand it.
    if (stringValue == null || (stringValue.length() == 0 && !attr.hasEnumeration()))
      return stringValue;
    else
      return super.toObjectValue(stringValue);
  }

  
}
