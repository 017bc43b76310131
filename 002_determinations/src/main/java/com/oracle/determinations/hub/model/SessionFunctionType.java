/*
 * Lists the session function kinds, each with a fixed numeric id. fromId turns a stored id back
 * into its constant by scanning values(), and throws IllegalArgumentException for an id no
 * constant has, such as 5.
 */
package com.oracle.determinations.hub.model;

public enum SessionFunctionType {
    INTERVIEW(0),
    ANSWER(1),
    ASSESS(2),
    BATCH(3),
    REMOTESESSION(4);

    private final int id;

    private SessionFunctionType(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static final SessionFunctionType fromId(final int id) throws IllegalArgumentException {
        for (SessionFunctionType t : SessionFunctionType.values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new IllegalArgumentException("No SessionFunctionType instance found for id '" + id + "'");
    }
}
