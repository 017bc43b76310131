/*
 * An unchecked exception thrown by the JSON reader, object and writer code for bad text, missing
 * or mistyped values and failed writes.
 */
package com.oracle.determinations.util.json;

/**
 * Thrown when JSON text cannot be read, when a value asked for is missing or of another type, or when a
 * value cannot be written as JSON.
 */
public class JSONException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
