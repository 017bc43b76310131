/*
 * Checked exception for a login whose password has expired beyond its grace days, reported under
 * the fixed code AccountLocked with empty argument name and value arrays.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class AuthenticationLockedException extends Exception implements CodedMessage {
	private static final long serialVersionUID = 1L;

	public AuthenticationLockedException() {
		super("Password expired and past grace days");
	}

	public String getMessageCode() {
		return "AccountLocked";
	}

	public String[] getArgumentNames() {
		return new String[] {};
	}

	public Object[] getMessageArgs() {
		return new Object[] {};
	}
}
