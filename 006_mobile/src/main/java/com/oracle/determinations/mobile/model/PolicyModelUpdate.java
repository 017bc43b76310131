/*
 * Describes one change to a policy model on the hub. The id is held in HubUpdate, and
 * getPolicyModelId reads it back. The version and dataConnected mirror PolicyModel's fields, so an
 * update carries every argument of createPolicyModel and updatePolicyModel except the archive
 * bytes.
 */
package com.oracle.determinations.mobile.model;

import java.util.Date;

/**
 * A policy model that was added to, changed on or removed from the hub.
 */
public class PolicyModelUpdate extends HubUpdate {

  public enum PolicyModelChangeType {
    ADD,
    UPDATE,
    REMOVE
  }

  private int version;
  private boolean dataConnected;
  private PolicyModelChangeType changeType;

  public PolicyModelUpdate(String policyModelId, int version, boolean isDataConnected, Date date,
      PolicyModelChangeType changeType) {
    super(policyModelId, date);
    this.version = version;
    this.dataConnected = isDataConnected;
    this.changeType = changeType;
  }

  public String getPolicyModelId() {
    return getId();
  }

  public int getVersion() {
    return version;
  }

  public boolean isDataConnected() {
    return dataConnected;
  }

  public PolicyModelChangeType getChangeType() {
    return changeType;
  }

}
