/*
 * Unchecked base for connector errors; each constructor forwards to the matching RuntimeException
 * constructor, so callers need no throws clause.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Base exception for Web Service connector related exceptions
 */
public class WebServiceConnectorException extends RuntimeException{

	private static final long serialVersionUID = 581467799325341092L;

	public WebServiceConnectorException() {
		super();
	}

	public WebServiceConnectorException(String message) {
		super(message);
	}

	public WebServiceConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebServiceConnectorException(Throwable cause) {
		super(cause);
	}

	/**
	 * Both flags pass straight to Throwable, so a subclass can turn off suppressed exceptions or
	 * stack trace capture.
	 */
	public WebServiceConnectorException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
