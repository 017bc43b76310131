/*
 * Signals that a user with a given name is missing, and reports it as a coded message with the
 * code UserNotFound and a single argument, UserName, taken from the stored name.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

/**
 * Exception indicating that a user couldn't be found.
 *
 */
public class UserNotFoundException extends HubRuntimeException implements CodedMessage 
{

	private static final long serialVersionUID = 1L;
	
	private final String userName;

	public UserNotFoundException(String userName) 
	{
		this.userName = userName;
	}
	
	public UserNotFoundException(String message, String userName)
	{
		super(message);
		this.userName = userName;
	}

	public UserNotFoundException(String message, Throwable cause, String userName)
	{
		super(message, cause);
		this.userName = userName;
	}
	
	public String getUserName() {
		return userName;
	}
	

	/*
	 * Messages
	 */

	@Override
	public String getMessageCode() {
		return "UserNotFound";
	}

	@Override
	public String[] getArgumentNames() {
		// Index-aligned with getMessageArgs; a null user name still yields a one-element argument
		// array.
		return new String[] { "UserName" };
	}

	@Override
	public Object[] getMessageArgs() {
		return new Object[] { this.userName };
	}
	

}
