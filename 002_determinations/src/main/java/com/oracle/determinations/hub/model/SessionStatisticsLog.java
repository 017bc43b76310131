/*
 * Tracks the statistics for one session. The template, product type and version, function type and
 * creation date are fixed, while the id, last-modified date, duration, auth id and completion flag
 * change through setters. Screen logs are kept in three separate lists: logs already stored, logs
 * that changed and logs not yet stored. Callers choose the list by which add method they call.
 * Only the existing list is kept sorted, by screen sequence, so that
 * getLastExistingSessionScreenLog returns the latest screen.
 */
package com.oracle.determinations.hub.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SessionStatisticsLog {

    private final SessionStatisticsTemplate template;

    private final SessionProductType productType;

    private final String productVersion;

    private final SessionFunctionType functionType;

    private final Date createdDate;

    private Long id;

    private Date lastModifiedDate;

    private Long duration;

    private byte[] authId;

    private boolean completed;

    private final List<SessionScreenLog> existingSessionScreenLogs = new ArrayList<SessionScreenLog>();

    private final List<SessionScreenLog> updatedSessionScreenLogs = new ArrayList<SessionScreenLog>();

    private final List<SessionScreenLog> newSessionScreenLogs = new ArrayList<SessionScreenLog>();

    public SessionStatisticsLog(final SessionStatisticsTemplate template, final SessionProductType productType,
            final String productVersion, final SessionFunctionType functionType, final Date createdDate) {
        this.template = template;
        this.productType = productType;
        this.productVersion = productVersion;
        this.functionType = functionType;
        this.createdDate = createdDate;
        // A new log starts with its last-modified date equal to its created date, zero duration,
        // no auth id and not completed.
        this.lastModifiedDate = createdDate;
        this.duration = 0L;
        this.authId = null;
        this.completed = false;
    }

    public SessionStatisticsTemplate getTemplate() {
        return this.template;
    }

    public SessionProductType getProductType() {
        return this.productType;
    }

    public String getProductVersion() {
        return this.productVersion;
    }

    public SessionFunctionType getFunctionType() {
        return this.functionType;
    }

    public Date getCreatedDate() {
        return this.createdDate;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public boolean hasId() {
        return (this.id != null);
    }

    public void setLastModififedDate(final Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Unboxes the Long field. The constructor sets it to 0 and setDuration takes a primitive, so
     * it is never null here.
     */
    public long getDuration() {
        return this.duration;
    }

    public void setAuthId(final byte[] authId) {
        this.authId = authId;
    }

    public byte[] getAuthId() {
        return this.authId;
    }

    /**
     * Authenticated only means an auth id has been set; an empty array still counts.
     */
    public boolean isAuthenticated() {
        return (this.authId != null);
    }

    public void setCompleted(final boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    /**
     * Re-sorts the whole list after each add, so it stays in ascending sequence order whatever
     * order the logs arrive in. Collections.sort is stable, so logs with equal sequence numbers
     * keep their insertion order.
     */
    public void addExistingSessionScreenLog(final SessionScreenLog sessionScreen) {
        this.existingSessionScreenLogs.add(sessionScreen);
        Collections.sort(this.existingSessionScreenLogs, new SessionScreenLogSequenceComparator());
    }

    /**
     * Returns the live list, not a copy. Adding to it directly bypasses the sort that
     * addExistingSessionScreenLog applies.
     */
    public List<SessionScreenLog> getExistingSessionScreenLogs() {
        return this.existingSessionScreenLogs;
    }

    public int getExistingSessionScreenLogCount() {
        return this.existingSessionScreenLogs.size();
    }

    /**
     * Returns the log with the highest sequence, relying on the sort done on each add, or null
     * when there are no existing logs.
     */
    public SessionScreenLog getLastExistingSessionScreenLog() {
        SessionScreenLog result = null;
        if (this.existingSessionScreenLogs.size() > 0) {
            result = this.existingSessionScreenLogs.get(this.existingSessionScreenLogs.size() - 1);
        }
        return result;
    }

    /**
     * Updated and new logs stay in insertion order and are never sorted.
     */
    public void addUpdatedSessionScreenLog(final SessionScreenLog sessionScreen) {
        this.updatedSessionScreenLogs.add(sessionScreen);
    }

    public List<SessionScreenLog> getUpdatedSessionScreenLogs() {
        return this.updatedSessionScreenLogs;
    }

    public void addNewSessionScreenLog(final SessionScreenLog sessionScreen) {
        this.newSessionScreenLogs.add(sessionScreen);
    }

    public List<SessionScreenLog> getNewSessionScreenLogs() {
        return this.newSessionScreenLogs;
    }

    private final class SessionScreenLogSequenceComparator implements Comparator<SessionScreenLog> {

        @Override
        public int compare(final SessionScreenLog o1, final SessionScreenLog o2) {
            // Ascending by sequence: sequences 3 and 7 give 3 - 7 = -4, so 3 comes first.
            return (o1.getSequence() - o2.getSequence());
        }
    }
}
