/*
 * Lists the screen actions recorded for a session, each with a fixed id, and converts stored ids,
 * ScreenAction values and action strings into them. fromString parses the string with
 * ScreenAction.fromString and passes the result to fromScreenAction. fromScreenAction looks the
 * action up in a map that is filled once, when the enum is initialised.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.interview.engine.screens.ScreenAction;

import java.util.HashMap;
import java.util.Map;

public enum SessionScreenActionType {
    NEXT(0),
    SUBMIT(1),
    STOP(2);

    private final int id;
    /**
     * Filled in the static block below. Only NEXT, SUBMIT and STOP are keys, so any other
     * ScreenAction has no entry.
     */
    private static final Map<ScreenAction, SessionScreenActionType> TYPE_BY_ACTION_MAP;
    static {
        TYPE_BY_ACTION_MAP = new HashMap<ScreenAction, SessionScreenActionType>();
        TYPE_BY_ACTION_MAP.put(ScreenAction.NEXT, NEXT);
        TYPE_BY_ACTION_MAP.put(ScreenAction.SUBMIT, SUBMIT);
        TYPE_BY_ACTION_MAP.put(ScreenAction.STOP, STOP);
    }

    private SessionScreenActionType(final int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static SessionScreenActionType fromId(final int id) throws IllegalArgumentException {
        for (final SessionScreenActionType t : SessionScreenActionType.values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new IllegalArgumentException("No SessionScreenActionType instance found for id '" + id + "'");
    }

    /**
     * Null is rejected before the lookup, and an action missing from the map also throws
     * IllegalArgumentException rather than returning null.
     */
    public static SessionScreenActionType fromScreenAction(final ScreenAction action) throws IllegalArgumentException {
        if (action == null) {
            throw new IllegalArgumentException("The action must not be null");
        }

        if (SessionScreenActionType.TYPE_BY_ACTION_MAP.containsKey(action)) {
            return SessionScreenActionType.TYPE_BY_ACTION_MAP.get(action);
        } else {
            throw new IllegalArgumentException(
                    "No SessionScreenActionType instance found for screen action '" + action.toString() + "'");
        }
    }

    /**
     * If ScreenAction.fromString yields null, the null check in fromScreenAction turns it into an
     * IllegalArgumentException.
     */
    public static SessionScreenActionType fromString(final String action) throws IllegalArgumentException {
        return SessionScreenActionType.fromScreenAction(ScreenAction.fromString(action));
    }
}
