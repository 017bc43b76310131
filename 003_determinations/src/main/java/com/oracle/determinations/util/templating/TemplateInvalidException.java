/*
 * Unchecked wrapper that reuses the cause's message as its own.
 */
package com.oracle.determinations.util.templating;

public class TemplateInvalidException extends RuntimeException 
{
	private static final long serialVersionUID = 6919460964399989942L;

	public TemplateInvalidException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
	

}
