/*
 * Reports that an interview cannot be submitted because it is incomplete, with a fixed English
 * message that is tied to no control.
 */
package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

public class InterviewNotCompleteError implements com.oracle.determinations.interview.engine.data.error.Error,
    Serializable {

  private static final long serialVersionUID = 6360114950066606143L;
  
  private final String message;
  
  public InterviewNotCompleteError() {
    // The message is a constant and is not localised.
    this.message = "Can not submit interview because it is not complete.";
  }
  
  @Override
  public String getMessage() {
    return this.message;
  }

  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // Returning false for every control keeps this error from being attached to any single field.
    return false;
  }

}
