/*
 * Remembers a context variable's name and its earlier value as a pair, so the variable can be put
 * back after a macro call.
 */
package com.oracle.determinations.util.templating;

/**
 * The value a context variable held before a macro call set it, kept so that it can be restored afterwards.
 * A {@code null} value means the variable was absent.
 */
class TemplateContextValue
{
	private final String name;
	private final Object value;

	TemplateContextValue(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	String getName()
	{
		return name;
	}

	Object getValue()
	{
		return value;
	}
}
