/*
 * Adds two strings to the assessment id and stores them unchecked, so either may be null. They
 * match the Assessment fields of the same names and the last two parameters of
 * PersistenceService.updateAssessment.
 */
package com.oracle.determinations.mobile.model;

/**
 * An assessment the hub accepted. The hub may send back data to load into the interview after the
 * submit, and the data connection context to keep with it.
 */
public class AssessmentSubmissionSuccess extends AssessmentSubmissionResponse {

  private String loadAfterSubmitData;
  private String dataConnectionContext;

  public AssessmentSubmissionSuccess(String assessmentId, String loadAfterSubmitData,
      String dataConnectionContext) {
    super(assessmentId);
    this.loadAfterSubmitData = loadAfterSubmitData;
    this.dataConnectionContext = dataConnectionContext;
  }

  public String getLoadAfterSubmitData() {
    return loadAfterSubmitData;
  }

  public String getDataConnectionContext() {
    return dataConnectionContext;
  }

}
