/*
 * Describes one screen of a session template. Its guid, title, action and order are fixed, while
 * the numeric id is set later and stays null until then, which hasId reports.
 */
package com.oracle.determinations.hub.model;

public class SessionScreenTemplate {

    private final String guid;

    private final String title;

    private final SessionScreenActionType action;

    private final int order;

    private Integer id;

    public SessionScreenTemplate(final String guid, final String title, final SessionScreenActionType action,
            final int order) {
        this.guid = guid;
        this.title = title;
        this.action = action;
        this.order = order;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public SessionScreenActionType getAction() {
        return action;
    }

    /**
     * True only for STOP; a null action gives false.
     */
    public boolean isStopAction() {
        return (this.action == SessionScreenActionType.STOP);
    }

    public int getOrder() {
        return order;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return this.id;
    }

    public boolean hasId() {
        return (this.id != null);
    }

    /**
     * Prints only the guid and title, for example {guid:g1, title:Start}; action, order and id are
     * left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("guid:").append(this.guid);
        sb.append(", title:").append(this.title);
        sb.append("}");
        return sb.toString();
    }
}
