/*
 * Unchecked exception with a message and optional cause; it adds no code or fields.
 */
package com.oracle.determinations.hub.exception;

public class RNEnumRetrivalException extends RuntimeException {
	
	public RNEnumRetrivalException(String message) {
		super(message);
	}

	public RNEnumRetrivalException(String message, Throwable cause) {
		super(message, cause);
	}

}
