/*
 * A 404 error for an unrecognised action. It keeps the action name and builds the message from it.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

public class InvalidActionError extends FourOhFourError implements Serializable {
    private static final long serialVersionUID = -2463479020977430216L;
    private final String action;

    public InvalidActionError(String action) {
        super("Invalid Action: " + action);
        this.action = action;
    }

    public InvalidActionError(String action, String cause) {
        // For example, action "next" with cause "locked" gives "Invalid Action: next. Reason:
        // locked"; here the cause is plain text, not a Throwable.
        super("Invalid Action: " + action + ". Reason: " + cause);
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
