/*
 * Checked exception for a failed login under the code LoginFailed, optionally naming the user
 * involved.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class LoginFailedException extends Exception implements CodedMessage {
	private final String userName;
	private static final long serialVersionUID = 1L;
	public LoginFailedException() {
		super("The login attempt has failed");
		this.userName = null;
	}
	public LoginFailedException(String message) {
		super(message);
		this.userName = null;
	}
	public LoginFailedException(String message, String userName) {
		super(message);
		this.userName = userName;
	}
	public String getUserName() {
		return this.userName;
	}
	public String getMessageCode() {
		return "LoginFailed";
	}
	public String[] getArgumentNames() {
		// Names and values stay in step: with user name admin both hold one entry, UserName and
		// admin; with no user name both are empty.
		if(this.userName != null) {
			return new String[] {"UserName"};
		}
		return new String[0];
	}
	public Object[] getMessageArgs() {
		if(this.userName != null) {
			return new Object[] {this.userName};
		}
		return new Object[0];
	}
}
