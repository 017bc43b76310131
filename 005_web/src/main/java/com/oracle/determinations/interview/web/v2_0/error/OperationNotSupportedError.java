/*
 * Names an operation that is not supported. Because it extends WebInterviewException and also
 * implements the interview Error type, it can be thrown or put into an error list.
 */
package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

public class OperationNotSupportedError extends WebInterviewException implements Serializable,
    com.oracle.determinations.interview.engine.data.error.Error {

  private static final long serialVersionUID = 4075598567486121961L;

  private final String operation;
  
  public OperationNotSupportedError(final String operation) {
    // The superclass constructor is called implicitly with no arguments; only the operation name
    // is kept here.
    this.operation = operation;
  }
  
  public String getOperation() {
    return this.operation;
  }
  
  @Override
  public boolean isRelated(InterviewControl ctrl) {
    // It matches no control, like the other errors in this package.
    return false;
  }
  
}
