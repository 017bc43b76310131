/*
 * Unchecked WebInterviewException subtype built from a message and, optionally, the underlying
 * cause.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

@SuppressWarnings("serial")
public class CAPTCHAException extends WebInterviewException
{

	public CAPTCHAException(String message) {
		super(message);
	}

	public CAPTCHAException(String message, Throwable cause) {
		super(message, cause);
	}

}
