/*
 * Keeps a bounded, newest-first list of text log lines built from hub sync results and errors, and
 * publishes it to the page through property-change events. Each log method turns its inputs into
 * lines through addEntry, which prefixes a date-time stamp and trims the list to the cap.
 * refreshLog then fires a "logEntries" change that carries a fresh snapshot. The list is guarded
 * by its own monitor, so writers and readers on different threads see whole lines. Listeners
 * register through the add and remove methods.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

/**
 * Application-scoped bean (#{applicationScope.logs}) of the sync log page: what the background
 * hub sync changed (policy models, assessments), which assessment uploads failed, and sync errors,
 * newest first.
 */
public class LogsPage {

  /** Most entries kept; older ones are dropped. */
  private static final int MAX_ENTRIES = 200;

  /**
   * Index 0 is the newest line; every read and write locks on this list.
   */
  private final List<String> entries = new ArrayList<String>();

  /**
   * Marked transient, so it is left out of serialization.
   */
  protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  public LogsPage() {
    super();
  }

  /**
   * Adds one line per update, specific to policy-model and assessment updates, with a generic
   * "Update <id>" line for any other subtype. It fires no change event itself, so the page shows
   * these lines at the next refreshLog.
   */
  public void logLibraryChanges(HubUpdate[] updates) {
    for (HubUpdate update : updates) {
      if (update instanceof PolicyModelUpdate) {
        PolicyModelUpdate policyModelUpdate = (PolicyModelUpdate) update;
        addEntry(update.getDate(), "Policy model " + policyModelUpdate.getPolicyModelId() + " version "
            + policyModelUpdate.getVersion() + ": " + policyModelUpdate.getChangeType());
      } else if (update instanceof AssessmentUpdate) {
        AssessmentUpdate assessmentUpdate = (AssessmentUpdate) update;
        addEntry(update.getDate(), "Assessment " + assessmentUpdate.getAssessmentId() + " ("
            + assessmentUpdate.getPolicyModelId() + "): " + assessmentUpdate.getChangeType());
      } else {
        addEntry(update.getDate(), "Update " + update.getId());
      }
    }
  }

  /**
   * Lines are added in list order, so the last failure ends up on top; one change event follows
   * the whole batch.
   */
  public void logAssessmentSubmissionFailures(List<AssessmentSubmissionFailure> failures) {
    for (AssessmentSubmissionFailure failure : failures) {
      addEntry(failure.getDate(), "Assessment " + failure.getAssessmentId() + " was not submitted: "
          + failure.getErrorMessage());
    }
    refreshLog();
  }

  public void logUpdateException(String message) {
    addEntry(new Date(), message);
    refreshLog();
  }

  /** Tells the page that the log changed. */
  public void refreshLog() {
    // Listeners receive a read-only copy, so lines added later do not alter what they already
    // hold.
    propertyChangeSupport.firePropertyChange("logEntries", null, getLogEntries());
  }

  /** The log lines, newest first. */
  public List<String> getLogEntries() {
    synchronized (entries) {
      return Collections.unmodifiableList(new ArrayList<String>(entries));
    }
  }

  private void addEntry(Date date, String text) {
    // A null date drops the stamp and leaves only the text; the stamp uses the default locale's
    // medium date-time style, for example "Mar 5, 2020 2:30:00 PM" in an English locale.
    String line = (date != null ? DateFormat.getDateTimeInstance().format(date) + " " : "") + text;
    synchronized (entries) {
      entries.add(0, line);
      // Inserting at the front and trimming from the back keeps the newest MAX_ENTRIES lines; the
      // 201st line pushes out the oldest.
      while (entries.size() > MAX_ENTRIES) {
        entries.remove(entries.size() - 1);
      }
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
}
