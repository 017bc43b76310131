/*
 * The base of AssessmentUpdate and PolicyModelUpdate. The shared id and date are set only through
 * the protected constructor and never change after that.
 */
package com.oracle.determinations.mobile.model;

import java.util.Date;

/**
 * A change found while synchronizing with the hub, for the item with the given id, at the given
 * date.
 */
public abstract class HubUpdate {

  private String id;
  private Date date;

  protected HubUpdate(String id, Date date) {
    this.id = id;
    this.date = date;
  }

  public String getId() {
    return id;
  }

  public Date getDate() {
    return date;
  }

}
