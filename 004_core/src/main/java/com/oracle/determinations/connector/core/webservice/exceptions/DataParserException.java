/*
 * Signals that data returned by a web service connector could not be parsed, with or without an
 * underlying cause.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when data returned by a web service connector can not be parsed.
 */
public class DataParserException extends WebServiceConnectorException {

	private static final long serialVersionUID = 1L;

	public DataParserException(String message) {
		super(message);
	}

	public DataParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
