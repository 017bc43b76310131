/*
 * Signals that interview data could not be written into a web service connector request, with or
 * without an underlying cause.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when interview data can not be written into a web service connector request.
 */
public class DataWriterException extends WebServiceConnectorException {

	private static final long serialVersionUID = 1L;

	public DataWriterException(String message) {
		super(message);
	}

	public DataWriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
