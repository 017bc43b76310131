/*
 * The result of a failed upload. errorMessage and date are stored as given, and getDate returns
 * that same mutable Date, so changing it changes this record.
 */
package com.oracle.determinations.mobile.model;

import java.util.Date;

/**
 * An assessment the hub refused, with the hub's error message and the time of the refusal.
 */
public class AssessmentSubmissionFailure extends AssessmentSubmissionResponse {

  private String errorMessage;
  private Date date;

  public AssessmentSubmissionFailure(String assessmentId, String errorMessage, Date date) {
    super(assessmentId);
    this.errorMessage = errorMessage;
    this.date = date;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public Date getDate() {
    return date;
  }

}
