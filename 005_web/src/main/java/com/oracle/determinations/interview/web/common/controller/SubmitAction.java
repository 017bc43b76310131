/*
 * Immutable, serializable value pairing one of three action codes (submit screen, add entity
 * instance, delete entity instance) with a string parameter; the string prefixes and submit id are
 * public constants for callers.
 */
package com.oracle.determinations.interview.web.common.controller;

import java.io.Serializable;

public final class SubmitAction implements Serializable {
	
	private static final long serialVersionUID = -2884261239870385128L;
	
	public static final byte ACTION_SUBMIT_SCREEN = 0;
	public static final byte ACTION_ADD_ENTITY_INST = 1;
	public static final byte ACTION_DELETE_ENTITY_INST = 2;
	
	public static final String ADD_ACTION_PREFIX = "ADDACTION_";
	public static final String DELETE_ACTION_PREFIX = "DELETEACTION_";
	public static final String SUBMIT_ACTION_ID = "submit";
	
    private final byte action;
    private final String parameter;
    
    /**
     * Only codes 0 to 2 are accepted; anything else throws IllegalArgumentException.
     */
    SubmitAction(byte action, String parameter) {
        if (action < 0 || action > 2) {
            throw new IllegalArgumentException("Invalid action " + action);
        }
        this.action = action;
        this.parameter = parameter;
    }
    
    public byte getAction() {
        return action;
    }
    
    public boolean isAddOrDeleteAction() {
        return action == ACTION_ADD_ENTITY_INST || action == ACTION_DELETE_ENTITY_INST;
    }
    
    /**
     * Null-tolerant form: a null action yields false.
     */
    static public boolean isAddOrDeleteAction(SubmitAction action) {
        return action != null && action.isAddOrDeleteAction();
    }
    
    public String getParameter() {
        return parameter;
    }
}
