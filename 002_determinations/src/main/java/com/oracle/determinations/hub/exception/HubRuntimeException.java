/*
 * Despite its name this extends Exception, not RuntimeException, so it and its subclasses are
 * checked exceptions that callers must declare or catch.
 */
package com.oracle.determinations.hub.exception;

public class HubRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;
	public HubRuntimeException() {
		super();
	}

	public HubRuntimeException(String message) {
		super(message);
	}

	public HubRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}


}
