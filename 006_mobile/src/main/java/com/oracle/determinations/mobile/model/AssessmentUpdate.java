/*
 * Describes one change to an assessment. The assessment id is held in HubUpdate, and
 * getAssessmentId only reads it back. The policy model version is not a constructor argument, so
 * it is set separately after construction.
 */
package com.oracle.determinations.mobile.model;

import java.util.Date;

/**
 * An assessment to add, update, upload, delete or cancel on the device. The policy model version
 * is filled in from the locally saved policy model when there is one.
 */
public class AssessmentUpdate extends HubUpdate {

  public enum AssessmentChangeType {
    ADD,
    UPDATE,
    UPLOAD,
    DELETE,
    CANCEL
  }

  private String policyModelId;
  private String description;
  private AssessmentChangeType changeType;
  /**
   * Starts at Java's default of 0 and stays so until setPolicyModelVersion is called, so a reader
   * sees 0 when nothing set it.
   */
  private int policyModelVersion;

  public AssessmentUpdate(String assessmentId, String policyModelId, String description, Date date,
      AssessmentChangeType changeType) {
    super(assessmentId, date);
    this.policyModelId = policyModelId;
    this.description = description;
    this.changeType = changeType;
  }

  public String getAssessmentId() {
    return getId();
  }

  public String getPolicyModelId() {
    return policyModelId;
  }

  public String getDescription() {
    return description;
  }

  public AssessmentChangeType getChangeType() {
    return changeType;
  }

  public int getPolicyModelVersion() {
    return policyModelVersion;
  }

  /**
   * The only mutator in the HubUpdate family; every other field is fixed at construction.
   */
  public void setPolicyModelVersion(int policyModelVersion) {
    this.policyModelVersion = policyModelVersion;
  }

}
