/*
 * Holds one saved assessment. There are no setters: every field is set once in the constructor and
 * only read after that, so a change means building a new Assessment or calling
 * PersistenceService.updateAssessment.
 */
package com.oracle.determinations.mobile.model;

/**
 * An assessment held on the device: an interview of a policy model, with the seed data it was
 * given, its saved interview snapshot and the data to submit to the hub.
 */
public class Assessment {

  /**
   * Where an assessment is in its life on the device.
   */
  public enum Status {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETE,
    QUEUED_FOR_SUBMISSION,
    SUBMITTED,
    SUBMISSION_FAILED
  }

  private String id;
  private String description;
  private String policyModelId;
  /**
   * The getter returns this array itself, not a copy, so writing into the returned array changes
   * this object's snapshot.
   */
  private byte[] interviewSnapshot;
  private long interviewLastModified;
  private Status status;
  private String seedData;
  private String submitData;
  /**
   * Has the same name as the field of AssessmentSubmissionSuccess and the matching parameter of
   * PersistenceService.updateAssessment.
   */
  private String loadAfterSubmitData;
  private String dataConnectionContext;

  /**
   * Stores every argument as given, with no null checks and no copies, so the snapshot array stays
   * shared with the caller.
   */
  public Assessment(String id, String description, String policyModelId, byte[] interviewSnapshot,
      long interviewLastModified, Status status, String seedData, String submitData,
      String loadAfterSubmitData, String dataConnectionContext) {
    this.id = id;
    this.description = description;
    this.policyModelId = policyModelId;
    this.interviewSnapshot = interviewSnapshot;
    this.interviewLastModified = interviewLastModified;
    this.status = status;
    this.seedData = seedData;
    this.submitData = submitData;
    this.loadAfterSubmitData = loadAfterSubmitData;
    this.dataConnectionContext = dataConnectionContext;
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getPolicyModelId() {
    return policyModelId;
  }

  public byte[] getInterviewSnapshot() {
    return interviewSnapshot;
  }

  /**
   * @return the time the interview was last saved, in milliseconds since the epoch
   */
  public long getInterviewLastModified() {
    return interviewLastModified;
  }

  public Status getStatus() {
    return status;
  }

  public String getSeedData() {
    return seedData;
  }

  public String getSubmitData() {
    return submitData;
  }

  /**
   * Depends only on submitData being non-null, so an empty string still counts as submit data.
   */
  public boolean isHasSubmitData() {
    return submitData != null;
  }

  public String getLoadAfterSubmitData() {
    return loadAfterSubmitData;
  }

  public String getDataConnectionContext() {
    return dataConnectionContext;
  }

}
