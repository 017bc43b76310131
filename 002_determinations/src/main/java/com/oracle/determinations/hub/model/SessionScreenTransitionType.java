/*
 * Lists how a screen was entered or left, with fixed ids 0 to 3. fromId compares each constant's
 * getId with the argument and throws IllegalArgumentException when none matches, for example for
 * id 4.
 */
package com.oracle.determinations.hub.model;

public enum SessionScreenTransitionType {
    NONE(0),
    GET(1),
    REPOST(2),
    POST(3);

    private final int id;

    private SessionScreenTransitionType(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static final SessionScreenTransitionType fromId(final int id) throws IllegalArgumentException {
        for (final SessionScreenTransitionType type : SessionScreenTransitionType.values()) {
            if (id == type.getId()) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid screen transition type id: " + id);
    }
}
