package com.oracle.determinations.util.json;

import com.oracle.determinations.util.json.stream.JSONStreamReader;

/**
 * A runtime exception that can be used to report walker errors.
 */
public class JSONWalkerException extends RuntimeException
{

	private static final long serialVersionUID = 1L;


	/**
	 * Null when the exception was raised without a parse state.
	 */
	private final JSONStreamReader.ParseState parseState;

	/**
	 * Null unless the three-argument constructor supplied a property name.
	 */
	private final String propertyName;


	/**
	 * Raise an exception because of an illegal parse
	 *
	 * @param message
	 *            The message specific to this exception
	 */
	public JSONWalkerException(String message) {
		super(message);
		this.parseState = null;
		this.propertyName = null;
	}

	/**
	 * The state is the parse state the walker was in when the error arose, so handlers can report
	 * what was found.
	 */
	public JSONWalkerException(String message, JSONStreamReader.ParseState parseState) {
		super(message);
		this.parseState = parseState;
		this.propertyName = null;
	}

	public JSONWalkerException(String message, JSONStreamReader.ParseState parseState, String propertyName) {
		super(message);
		this.parseState = parseState;
		this.propertyName = propertyName;
	}


	public JSONStreamReader.ParseState getParseState() {
		return parseState;
	}

	public String getPropertyName() {
		return propertyName;
	}

}
