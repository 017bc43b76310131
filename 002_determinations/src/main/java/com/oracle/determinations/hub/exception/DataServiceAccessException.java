/*
 * Checked exception with a message and optional cause; it carries no message code or arguments.
 */
package com.oracle.determinations.hub.exception;

public class DataServiceAccessException extends Exception {
	private static final long serialVersionUID = 1L;
	public DataServiceAccessException(String message) {
		super(message);
	}

	public DataServiceAccessException(String message, Throwable e) {
		super(message, e);
	}
}
