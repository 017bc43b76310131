/*
 * Unchecked error for a classpath template that cannot be opened.
 */
package com.oracle.determinations.util.templating;

public class TemplateNotFoundException extends RuntimeException 
{
	private static final long serialVersionUID = 4048027765964879191L;

	TemplateNotFoundException(String errorMessage)
	{
		super(errorMessage);
	}
	
}
