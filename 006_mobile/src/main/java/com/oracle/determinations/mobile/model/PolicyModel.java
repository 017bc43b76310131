/*
 * Holds one saved policy model and has no setters. getData returns the archive array itself, not a
 * copy, so writing into it changes what this object holds.
 */
package com.oracle.determinations.mobile.model;

/**
 * A policy model held on the device: the deployment's name as id, the deployed version number and
 * the policy model archive itself.
 */
public class PolicyModel {

  private String id;
  private int version;
  private byte[] data;
  private boolean dataConnected;

  /**
   * Stores all arguments as given, unchecked; the four parameters line up with
   * PersistenceService.createPolicyModel and updatePolicyModel.
   */
  public PolicyModel(String id, int version, byte[] data, boolean dataConnected) {
    this.id = id;
    this.version = version;
    this.data = data;
    this.dataConnected = dataConnected;
  }

  public String getId() {
    return id;
  }

  public int getVersion() {
    return version;
  }

  /**
   * @return the policy model archive (zip) as downloaded from the hub
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @return true when the deployment has a data connection, so its assessments come from and go
   * back to the connected system through the hub
   */
  public boolean isDataConnected() {
    return dataConnected;
  }

}
