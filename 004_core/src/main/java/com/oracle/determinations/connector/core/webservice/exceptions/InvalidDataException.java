/*
 * Unchecked connector exception for invalid data; the varargs constructor builds its message with
 * String.format, so the pattern and arguments must match.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

public class InvalidDataException extends WebServiceConnectorException {

	private static final long serialVersionUID = 7017556201003262727L;

	public InvalidDataException(String message) {
		super(message);
	}
	
	/** Utility method to format exception messages 
	 */
	public InvalidDataException(String message, Object... params) {
		super(String.format(message, params));
	}

}
