/*
 * Checked exception that may carry a message code alongside its message; it never supplies message
 * arguments, returning empty arrays for names and values.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class HubXMLException extends Exception implements CodedMessage {
	private final String messageCode;
	private static final long serialVersionUID = -2259282626278138104L;

	public HubXMLException()	{
	    super();
	    this.messageCode = null;
	}
	public HubXMLException(String message)
	{
	    super(message);
	    this.messageCode = null;
	}
	public HubXMLException(String message, Throwable cause)
	{
	    super(message, cause);
	    this.messageCode = null;
	}
	public HubXMLException(String message, String messageCode) {
		super(message);
		this.messageCode = messageCode;
	}
	/**
	 * Only the message-plus-code constructor sets a code; the other three leave it null, so
	 * callers of getMessageCode must handle a null result.
	 */
	public String getMessageCode() {
		return this.messageCode;
	}
	public String[] getArgumentNames() {
		return new String[0];
	}
	public Object[] getMessageArgs() {
		return new Object[0];
	}	
}
