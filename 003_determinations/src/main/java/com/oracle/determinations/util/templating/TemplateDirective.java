/*
 * Parsed directive node carrying its type, the expression text from its parentheses, an optional
 * macro parsed from that expression, and a variable name; FOREACH, IF and MACRO directives also
 * own the nested operations that TemplateReader attaches after reading their body.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

public class TemplateDirective extends TemplateOperation 
{
	/**
	 * Shared instances that the reader returns; parseContent compares against END_DIRECTIVE by
	 * identity.
	 */
	public final static TemplateDirective ELSE_DIRECTIVE = new TemplateDirective(TemplateDirectiveType.ELSE);
	public final static TemplateDirective END_DIRECTIVE = new TemplateDirective(TemplateDirectiveType.END);
	public final static TemplateDirective INVALID_DIRECTIVE = new TemplateDirective(TemplateDirectiveType.INVALID);

	private TemplateDirectiveType mDirectiveType;
	private String mExpression;
	/**
	 * Set only for SET and FOREACH when the right-hand side is a call such as "$a.b(x)".
	 */
	private TemplateMacro mExpressionMacro;
	private TemplateOperation[] mOperations;
	private String mVariable;

	TemplateDirective(TemplateDirectiveType directiveType)
	{
		this(directiveType, null, null, null);
	}
	
	TemplateDirective(TemplateDirectiveType directiveType, String expression, TemplateMacro expressionMacro, String variable)
	{
		mDirectiveType = directiveType;
		mExpression = expression;
		mExpressionMacro = expressionMacro;
		mVariable = variable;
	}
	
	TemplateDirectiveType getDirectiveType()
	{
		return mDirectiveType;
	}
	
	String getExpression()
	{
		return mExpression;
	}
	
	TemplateMacro  getExpressionMacro()
	{
		return mExpressionMacro;
	}
	
	public TemplateOperation[] getOperations()
	{
		return mOperations;
	}
	
	String getVariable()
	{
		return mVariable;
	}

	void setOperations(TemplateOperation[] operations)
	{
		mOperations = operations; 
	}
	
	/**
	 * Other types, including ELSE and ELSEIF, get no body, so the parser leaves the content that
	 * follows at the same level.
	 */
	Boolean supportsOperations()
	{
		return mDirectiveType == TemplateDirectiveType.FOREACH ||
				mDirectiveType == TemplateDirectiveType.IF ||
				mDirectiveType == TemplateDirectiveType.MACRO;
	}

	/**
	 * E.g. SET x with "1" prints "SET:x=1", MACRO m with "a b" prints "MACRO:m(a b)", and MACRO m
	 * with no expression prints "MACRO:m()"; each nested operation follows in square brackets.
	 */
	@Override
	public String toString()
	{
		String description = String.format("%s:", mDirectiveType);
		
		if (StringUtils.isEmpty(mExpression))
		{
			description += String.format("%s", mVariable);
			if (mDirectiveType == TemplateDirectiveType.MACRO)
			{
				description += "()";
			}
		}
		else
		{
			if (StringUtils.isEmpty(mVariable))
			{
				description += String.format("%s", mExpression);
			}
			else
			{
				if (mDirectiveType == TemplateDirectiveType.MACRO)
				{
					description += String.format("%s(%s)", mVariable, mExpression);
				}
				else
				{
					description += String.format("%s=%s", mVariable, mExpression);
				}
				
			}
		}
		
		if (mOperations != null)
		{
			for(TemplateOperation op : mOperations)
			{
				description += ("[" + op.toString() + "]");
			}
		}
		
		return description;
	}

	
}
