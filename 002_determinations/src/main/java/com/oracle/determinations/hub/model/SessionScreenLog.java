/*
 * Records one screen visit within a session. The screen guid, order, action and sequence number
 * are fixed at construction. The id, entry, submit and exit dates, entry and exit transitions and
 * auth id are filled in later through setters. Each of these later fields starts null and has a
 * has method that reports whether it has been set.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

public class SessionScreenLog {

    private final String guid;

    private final int order;

    private final SessionScreenActionType action;

    /**
     * Ordering key: SessionStatisticsLog sorts its existing logs by ascending sequence, so the log
     * with the highest sequence is returned as the last one.
     */
    private final int sequence;

    /**
     * Boxed so that "no id yet" is null, distinct from an id of 0.
     */
    private Long id;

    private Date entryDate;

    private SessionScreenTransitionType entryTransition;

    private Date submitDate;

    private Date exitDate;

    private SessionScreenTransitionType exitTransition;

    /**
     * hasAuthId tests only for null, so an empty array still counts as set.
     */
    private byte[] authId;

    public SessionScreenLog(final String guid, final int order, final SessionScreenActionType action,
            final int sequence) {
        this.guid = guid;
        this.order = order;
        this.action = action;
        this.sequence = sequence;
    }

    public String getGuid() {
        return guid;
    }

    public int getOrder() {
        return order;
    }

    public SessionScreenActionType getAction() {
        return action;
    }

    public int getSequence() {
        return sequence;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setEntryDate(final Date entryDate) {
        this.entryDate = entryDate;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public boolean hasEntryDate() {
        return (entryDate != null);
    }

    public void setEntryTransition(final SessionScreenTransitionType transitionType) {
        this.entryTransition = transitionType;
    }

    public SessionScreenTransitionType getEntryTransition() {
        return this.entryTransition;
    }

    public boolean hasEntryTransition() {
        return (this.entryTransition != null);
    }

    public void setSubmitDate(final Date submitDate) {
        this.submitDate = submitDate;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public boolean hasSubmitDate() {
        return (submitDate != null);
    }

    public void setExitDate(final Date exitDate) {
        this.exitDate = exitDate;
    }

    public Date getExitDate() {
        return this.exitDate;
    }

    public boolean hasExitDate() {
        return (exitDate != null);
    }

    public void setExitTransition(final SessionScreenTransitionType transitionType) {
        this.exitTransition = transitionType;
    }

    public SessionScreenTransitionType getExitTransition() {
        return this.exitTransition;
    }

    public boolean hasExitTransition() {
        return (exitTransition != null);
    }

    public void setAuthId(final byte[] authId) {
        this.authId = authId;
    }

    public byte[] getAuthId() {
        return this.authId;
    }

    public boolean hasAuthId() {
        return (this.authId != null);
    }
}
