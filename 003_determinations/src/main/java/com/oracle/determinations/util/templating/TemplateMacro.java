/*
 * Parsed reference such as "$name", "${name}", "$f()" or a quoted string, with its nested argument
 * references and the length it took in the parsed text; a null argument array becomes one shared
 * empty array.
 */
package com.oracle.determinations.util.templating;

class TemplateMacro extends TemplateOperation
{

	private final static TemplateMacro[] NULL_ARGUMENTS = new TemplateMacro[0];
	
	private TemplateMacro[] mArguments;
	private String mExpression;
	/**
	 * Counted from the reference's start, so parseText adds it to its index to skip the reference.
	 */
	private int mMacroLength;

	TemplateMacro(String expression, TemplateMacro[] arguments, int macroLength)
	{
		mArguments = arguments == null ? NULL_ARGUMENTS : arguments;
		mExpression = expression;
		mMacroLength = macroLength;
	}

	TemplateMacro[] getArguments()
	{
		return mArguments;
	}
	
	String getExpression()
	{
		return mExpression;
	}
	
	int getMacroLength()
	{
		return mMacroLength;
	}
	
	@Override
	public String toString()
	{
		String text = mExpression + "[";
		
		if (mArguments != null)
		{
			boolean isFirst = true;
			
			for (TemplateMacro macro : mArguments)
			{
				if (!isFirst)
				{
					text += ",";
				}
				text += macro.toString();
				isFirst = false;
			}
		}
		
		return (text + "]");
	}
	
}
