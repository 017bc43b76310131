/*
 * Kinds of directive the reader knows; INVALID marks an unknown name, which the reader then
 * reclassifies as CUSTOM_MACRO.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.text.StringUtils;

enum TemplateDirectiveType 
{
	
	INVALID,
	CUSTOM_MACRO,
	ELSE,
	ELSEIF,
	END,
	FOREACH,
	IF,
	MACRO,
	PARSE,
	SET;
	
	/**
	 * Matches exact upper-case names only, using the first character to narrow the candidates;
	 * "else" or an empty argument gives INVALID, so parseDirective upper-cases with Locale.ROOT
	 * first, keeping "if" mapped to "IF" under any default locale.
	 */
	public static TemplateDirectiveType fromString(String arg)
	{
		TemplateDirectiveType directiveType = TemplateDirectiveType.INVALID;
		
		if (!StringUtils.isEmpty(arg)) {
			switch(arg.charAt(0))
			{
			case 'E':
				switch(arg)
				{
				case "ELSE":
					directiveType = TemplateDirectiveType.ELSE;
					break;
				case "ELSEIF":
					directiveType = TemplateDirectiveType.ELSEIF;
					break;
				case "END":
					directiveType = TemplateDirectiveType.END;
					break;
				}
				break;
			case 'F':
				if (arg.equals("FOREACH")) {
					directiveType = TemplateDirectiveType.FOREACH;
				}
				break;
			case 'I':
				if (arg.equals("IF")) {
					directiveType = TemplateDirectiveType.IF;
				}
				break;
			case 'M':
				if (arg.equals("MACRO")) {
					directiveType = TemplateDirectiveType.MACRO;
				}
				break;
			case 'P':
				if (arg.equals("PARSE")) {
					directiveType = TemplateDirectiveType.PARSE;
				}
				break;
			case 'S':
				if (arg.equals("SET")) {
					directiveType = TemplateDirectiveType.SET;
				}
				break;
			}
		}
		
		return directiveType;
	}
	
}
