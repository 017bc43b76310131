/*
 * Unchecked WebInterviewException subtype; its constructor passes the string through as the
 * message.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

@SuppressWarnings("serial")
public class JSONDataException extends WebInterviewException
{

	public JSONDataException(String entity)
	{
		super(entity);
	}

}
