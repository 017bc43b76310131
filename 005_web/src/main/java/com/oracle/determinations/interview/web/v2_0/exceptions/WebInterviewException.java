/*
 * Unchecked base for the other exceptions in this package; its four constructors mirror
 * RuntimeException's, taking a message, a cause, both or neither.
 */
package com.oracle.determinations.interview.web.v2_0.exceptions;

@SuppressWarnings("serial")
public class WebInterviewException extends RuntimeException
{

	public WebInterviewException()
	{
	}

	public WebInterviewException(String message)
	{
		super(message);
	}

	public WebInterviewException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public WebInterviewException(Throwable cause)
	{
		super(cause);
	}

}
