/*
 * The base of the upload results. The constructor is protected, so only subclasses create one, and
 * callers tell the outcomes apart by their type.
 */
package com.oracle.determinations.mobile.model;

/**
 * The hub's answer to the upload of one assessment: an AssessmentSubmissionSuccess or an
 * AssessmentSubmissionFailure.
 */
public abstract class AssessmentSubmissionResponse {

  private String assessmentId;

  protected AssessmentSubmissionResponse(String assessmentId) {
    this.assessmentId = assessmentId;
  }

  public String getAssessmentId() {
    return assessmentId;
  }

}
