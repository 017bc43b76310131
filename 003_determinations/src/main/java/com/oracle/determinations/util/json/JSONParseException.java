package com.oracle.determinations.util.json;

import java.util.Objects;

/**
 * An exception thrown when a parse error occurs, having a reference to the location of the error in the character stream
 */
public class JSONParseException extends JSONException
{

	private static final long serialVersionUID = -8888012828082291221L;


	/**
	 * Reference to the position where the parse exception occurred.
	 */
	private final ParsePosition position;

	/**
	 * @param message
	 *            The message specific to this exception
	 * @param inputPosition
	 *            The location where the exception occurred
	 */
	public JSONParseException(String message, ParsePosition inputPosition) {
		// The details are read before the null check, so a null position fails with a
		// NullPointerException from the message building rather than from requireNonNull.
		super(message + ' ' + inputPosition.getPositionDetails());
		this.position = Objects.requireNonNull(inputPosition);
	}

	/**
	 * @param message
	 *            The message specific to this exception
	 * @param cause
	 *            Another exception that is the specific cause for this exception (may be a {@link IOException})
	 * @param inputPosition
	 *            The location where the exception occurred
	 */
	public JSONParseException(String message, Throwable cause, ParsePosition inputPosition) {
		super(message + ' ' + inputPosition.getPositionDetails(), cause);
		this.position = Objects.requireNonNull(inputPosition);
	}

	/**
	 * @param cause
	 *            Another exception that is the specific cause for this exception (may be a {@link IOException})
	 * @param inputPosition
	 *            The location where the exception occurred
	 */
	public JSONParseException(Throwable cause, ParsePosition inputPosition) {
		// With no message of its own, the position details alone become the exception message.
		super(inputPosition.getPositionDetails(), cause);
		this.position = Objects.requireNonNull(inputPosition);
	}


	/**
	 * @return A reference to the object representing that parse position at which this exception was generated
	 */
	public ParsePosition getPosition() {
		// The same position object passed in is returned, so the caller sees any later changes
		// made to it.
		return this.position;
	}

	/**
	 * Report details of the location of the exception
	 *
	 * @return
	 *         A string containing the details of the exception
	 */
	public String getPositionDetails() {
		return position.getPositionDetails();
	}
}
