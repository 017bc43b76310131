/*
 * Checked exception raised when a user must change the password before login completes; it maps to
 * the code PasswordChangeRequired with empty argument name and value arrays.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class ForceChangePasswordException extends Exception implements CodedMessage {
	private static final long serialVersionUID = 1L;
	
	public ForceChangePasswordException() {
		super("User must change password before login can complete");
	}
	
	public String getMessageCode() {
		return "PasswordChangeRequired";
	}

	public String[] getArgumentNames() {
		return new String[] {};
	}

	public Object[] getMessageArgs() {
		return new Object[] {};
	}
}
