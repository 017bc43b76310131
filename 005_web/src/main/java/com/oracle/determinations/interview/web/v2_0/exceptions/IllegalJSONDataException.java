/*
 * Unchecked WebInterviewException subtype whose sole constructor uses the given string as its
 * message.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

@SuppressWarnings("serial")
public class IllegalJSONDataException extends WebInterviewException
{

	public IllegalJSONDataException(String entity)
	{
		super(entity);
	}

}
