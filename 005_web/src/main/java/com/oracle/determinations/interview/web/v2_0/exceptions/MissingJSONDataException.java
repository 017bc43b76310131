/*
 * Unchecked WebInterviewException subtype whose constructor uses the given string as its message.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

@SuppressWarnings("serial")
public class MissingJSONDataException extends WebInterviewException
{

	public MissingJSONDataException(String entity)
	{
		super(entity);
	}

}
