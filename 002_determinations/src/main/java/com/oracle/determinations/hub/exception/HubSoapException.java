/*
 * Plain checked exception with optional message and cause; it adds no code, arguments or fields.
 */
package com.oracle.determinations.hub.exception;

public class HubSoapException extends Exception {
	private static final long serialVersionUID = 1L;

	public HubSoapException() {
		super();
	}

	public HubSoapException(String message) {
		super(message);
	}

	public HubSoapException(String message, Throwable cause) {
		super(message, cause);
	}

}
