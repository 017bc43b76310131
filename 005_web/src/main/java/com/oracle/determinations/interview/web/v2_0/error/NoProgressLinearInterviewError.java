/*
 * Reports that a linear interview cannot move to the next screen while earlier screens are
 * incomplete. It has a fixed message and is tied to no control.
 */
package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class NoProgressLinearInterviewError implements com.oracle.determinations.interview.engine.data.error.Error,
    Serializable {

  private static final long serialVersionUID = 1686625597311101050L;
  
  private final String message;
  
  public NoProgressLinearInterviewError() {
    // It is hard-coded English and takes no screen details, so it cannot name the incomplete
    // screens.
    this.message = "Can not progress to the next screen because some screen(s) are not complete.";
  }
  
  @Override
  public String getMessage() {
    return this.message;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // It is false for every control, so the error is shown as general rather than linked to a
    // field.
    return false;
  }

}
