/*
 * Checked exception for an expired login token, reported under the code LoginExpired with no
 * arguments; the default text applies unless a message is given.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class LoginTokenExpiredException extends Exception implements CodedMessage {
	private static final long serialVersionUID = 1L;
	public LoginTokenExpiredException() {
		super("The login token has expired");
	}
	public LoginTokenExpiredException(String message) {
		super(message);
	}
	public String getMessageCode() {
		return "LoginExpired";
	}
	public String[] getArgumentNames() {
		return new String[0];
	}
	public Object[] getMessageArgs() {
		return new Object[0];
	}
}
