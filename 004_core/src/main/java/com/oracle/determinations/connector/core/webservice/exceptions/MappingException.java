/*
 * Signals that a web service connector mapping is invalid or does not fit the rulebase, with or
 * without an underlying cause.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when a web service connector mapping is invalid or does not fit the rulebase.
 */
public class MappingException extends WebServiceConnectorException {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
