/*
 * Lists the two session product kinds, with fixed ids 0 and 1. fromId scans the constants for a
 * matching id and throws IllegalArgumentException for any other value.
 */
package com.oracle.determinations.hub.model;

public enum SessionProductType {
    WEB_DETERMINATIONS(0),
    DETERMINATIONS_SERVER(1);

    private final int id;

    private SessionProductType(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static final SessionProductType fromId(final int id) throws IllegalArgumentException {
        for (SessionProductType t : SessionProductType.values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new IllegalArgumentException("No SessionProductType instance found for id '" + id + "'");
    }
}
