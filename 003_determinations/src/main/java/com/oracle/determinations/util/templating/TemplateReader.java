/*
 * Turns template source into a tree of TemplateOperation nodes. parseContent walks a
 * TemplateReaderState, alternating literal text, which parseText splits into strings and
 * TemplateMacro references, with directives from parseDirective; a directive with a body recurses
 * into parseContent until an END directive closes that level. parseMacro scans "$" references and
 * quoted strings, recursing for call arguments. readFile and readStream load source and feed it to
 * the same parser.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

public class TemplateReader 
{

	static boolean isValidCharacter(char c)
	{
		return (c == '_' || c == '-' || Character.isLetterOrDigit(c));
	}
	
	static Template parseContent(String content)
	{
		return new Template("", parseContent(new TemplateReaderState(content)));
	}

	/**
	 * Each pass reads one text run and, only if that yields no text operation, one directive;
	 * otherwise the directive waits for a later pass. An END directive ends this level without
	 * being added; at top level it just stops parsing.
	 */
	private static TemplateOperation[] parseContent(TemplateReaderState state)
	{
		ArrayList<TemplateOperation> operations = new ArrayList<>();

		while(!state.EOS())
		{
			TemplateOperation operation = null;
			
			int startText = state.skipTrailingWhitespace();
			
			int endText = state.skipBoringStuff();

			if (endText > startText)
			{
				String text = state.substring(startText, endText);
				
				// drop leading "##" comment lines
				while(true)
				{
					// Leading "##" lines are dropped one at a time, e.g. "## note\nHello" becomes
					// "Hello"; a run holding only comments becomes empty and adds nothing.
					if (text.trim().length() > 0 && (text.trim().startsWith("##") || text.trim().startsWith("\n##")))
					{
						int newLine = text.indexOf("\n");
						
						if (newLine < 0)
						{
							text = "";
						}
						else
						{
							text = text.substring(newLine + 1);
						}
					}
					else
					{
						break;
					}
				}
				
				if (text.trim().length() > 0)
				{
					operation = parseText(text);
				}
			}
			
			if (operation == null && state.atDirective())
			{
				TemplateDirective directive = parseDirective(state);
				if (directive == TemplateDirective.END_DIRECTIVE)
				{
					break;
				}
				// ELSE and ELSEIF have no body, so they sit as markers among the operations of the
				// IF body.
				if (directive.supportsOperations())
				{
					directive.setOperations(parseContent(state));
				}
				operation = directive;
			}
			
			if (operation != null)
			{
				operations.add(operation);
			}
		}
		
		return operations.toArray(new TemplateOperation[0]);
	}

	
	static TemplateDirective parseDirective(TemplateReaderState state)
	{
		TemplateDirective op = null;
		
		if (state.atDirective())
		{
			int start = state.skip();
			int end = state.skipText();
			
			String directiveName = state.substring(start, end);
			TemplateDirectiveType directiveType = TemplateDirectiveType.fromString(directiveName.toUpperCase(Locale.ROOT));

			switch(directiveType)
			{
			case ELSE:
				op = (TemplateDirective.ELSE_DIRECTIVE);
				break;
			case END:
				op = (TemplateDirective.END_DIRECTIVE);
				break;
			// An unknown name is read as a call to a user macro, and the name becomes its
			// variable.
			case INVALID:
				directiveType = TemplateDirectiveType.CUSTOM_MACRO;
				break;
			}

			if (op == null)
			{
				TemplateMacro expressionMacro = null;
				String expression = parseExpression(state);
				String variable = null;
				String separator = null;
				
				if (directiveType == TemplateDirectiveType.FOREACH)
				{
					separator = " in ";
				}
				else if (directiveType == TemplateDirectiveType.SET)
				{
					separator = "=";
				}
				
				// "$x = 5" gives variable "x" and expression "5"; FOREACH "$item in $list" gives
				// "item" and "$list". A missing leading "$" or a separator before index 2 yields
				// INVALID_DIRECTIVE, and an empty expression skips the split.
				if (separator != null && !StringUtils.isEmpty(expression))
				{
					int index = expression.indexOf(separator);
					
					if (index >= 2 && expression.startsWith("$"))
					{
						variable = expression.substring(1, index).trim();
						expression = expression.substring(index + separator.length()).trim();
						
						// Parsed as a call only when "(" follows a non-space character and is not
						// the first "()": "$a.b(x)" qualifies, while "$a.b()" and "(1 + 2)" do
						// not.
						int startParams = expression.indexOf("(");
						if (startParams > 0 && expression.charAt(startParams - 1) != ' ' && startParams != expression.indexOf("()"))
						{
							expressionMacro = parseMacro(expression);
						}
					}
					else
					{
						op = (TemplateDirective.INVALID_DIRECTIVE);
					}
				}
				
				if (directiveType == TemplateDirectiveType.MACRO)
				{
					// "greet $a $b" gives macro name "greet" and parameters "$a $b".
					int index = expression.indexOf(" ");
					
					if (index < 0)
					{
						variable = expression;
						expression = "";
					}
					else
					{
						variable = expression.substring(0, index).trim();
						expression = expression.substring(index).trim();
					}
				}
				else if (directiveType == TemplateDirectiveType.CUSTOM_MACRO)
				{
					variable = directiveName;
				}
				
				if (op == null)
				{
					op = new TemplateDirective(directiveType, expression, expressionMacro, variable);
				}
			}
		}

		return op;
	}
	
	/**
	 * Returns "" when no "(" follows the whitespace; otherwise returns the trimmed text inside the
	 * parentheses.
	 */
	static String parseExpression(TemplateReaderState state)
	{
		int start = state.skipWhiteSpace();
		int end = start;
		
		if (state.atChar('('))
		{
			state.skip();
			
			end = state.skipToClosingParenthesis();
		}
		
		return end > start ? state.substring(start+1, end-1).trim() : "";
	}
	
	static TemplateMacro parseMacro(String text)
	{
		return parseMacro(new TemplateReaderState(text));
	}
	
	static TemplateMacro parseMacro(TemplateReaderState state)
	{
		return parseMacro(state, false);
	}
	
	/**
	 * For "$" it consumes name characters, dots after a name character, a nested "{...}" block and
	 * one "(...)" list, and stops at any other character outside braces or arguments. Inside the
	 * list each position is tried as an argument macro, and the stored expression omits the
	 * argument text, so "$f($a)" becomes "$f()" with argument "$a". A quoted string runs to its
	 * closing quote; anything else gives null.
	 */
	static TemplateMacro parseMacro(TemplateReaderState state, Boolean recuring)
	{
		TemplateMacro macro = null;
		ArrayList<TemplateMacro> args = new ArrayList<>();
		int start = state.getIndex();
		int startArgs = -1;
		int endArgs = -1;

		if (state.atChar('$'))
		{
			state.nextChar();
			
			Boolean inArgs = false;
			char lastC = 0;
			int nestCount = 0;
			
			while (!state.EOS())
			{
				char c = state.current();
				
				if (c == '{')
				{
					++nestCount;
				}
				else if (c == '}' && nestCount > 0)
				{
					if (--nestCount == 0)
					{
						state.skip();
						break;
					}
				}
				else if (c == '(')
				{
					startArgs = state.getIndex();
					inArgs = true;
				}
				else if (inArgs && c == ')')
				{
					endArgs = state.getIndex();
					inArgs = false;
				}
				else if (!(c == '.' && isValidCharacter(lastC)))
				{
					if (!inArgs && nestCount == 0 && !isValidCharacter(c))
					{
						break;
					}
				}
				
				lastC = c;
				state.skip();
				
				if (inArgs)
				{
					TemplateMacro argMacro = parseMacro(state, true);
					
					if (argMacro != null)
					{
						args.add(argMacro);
					}
				}
			}
			
			String expression;
			
			if (startArgs < 0)
			{
				expression = state.substring(start, state.getIndex());
			}
			else
			{
				expression = state.substring(start, startArgs + 1) + state.substring(endArgs, state.getIndex());
			}
			
			
			TemplateMacro[] aArgs = args.size() == 0 ? null : args.toArray(new TemplateMacro[0]);
			
			macro = new TemplateMacro(expression, aArgs, state.getIndex());
		}
		else if (state.atChar('"'))
		{
			state.nextChar();
			
			int end = state.indexOf("\"");

			String expression = "";
			
			if (end > start)
			{
				expression = state.substring(start, end + 1);
				state.skip(expression.length() - 1);
			}
			
			macro = new TemplateMacro(expression, null, state.getIndex());
		}
		else if (recuring && state.atChar(')'))
		{
			
		}
		
		return macro;
	}
	
	/**
	 * Drops leading blank lines, then splits the rest into literal pieces and single references; a
	 * "$" right after a backslash stays literal, with the backslash kept. "Hi $name!" gives pieces
	 * "Hi ", "$name" and "!" with one macro. Returns null when nothing remains.
	 */
	static TemplateText parseText(String text)
	{
		ArrayList<String> subtexts = new ArrayList<>();
		ArrayList<TemplateMacro> macros = new ArrayList<>();
		
		while(text.length() > 0)
		{
			int newLine = text.indexOf("\n");
			
			if (newLine < 0 || text.substring(0, newLine).trim().length() > 0)
			{
				break;
			}
			
			text = text.substring(newLine + 1);
		}
		
		if (text.length() > 0)
		{
			if (!text.contains("$"))
			{
				subtexts.add(text);
			}
			else
			{
				int index = 0;
				
				while(index < text.length())
				{
					char lastC = 0;
					TemplateMacro macro = null;
					int startIndex = index;
					
					while(index < text.length())
					{
						char c = text.charAt(index);
						
						if (c != '$' || (lastC != 0 && lastC == '\\'))
						{
							lastC = c;
							++index;
							continue;
						}
						
						if (index > startIndex)
						{
							break;
						}
						
						macro = parseMacro(text.substring(index));
						
						// The macro's length is counted from the "$", so this lands just past the
						// reference.
						index += macro.getMacroLength();
						
						break;
					}
					
					if (macro != null)
					{
						macros.add(macro);
					}
					
					String subtext = text.substring(startIndex, index);
					
					subtexts.add(subtext);
				}
			}
		}
		
		return subtexts.isEmpty() ? null : new TemplateText(subtexts.toArray(new String[0]), macros.toArray(new TemplateMacro[0]));
	}
	
	static TemplateOperation[] readFile(String path, Charset charSet) throws IOException
	{
		// Lines are rejoined with "\r\n" whatever the file used, and the final line gets no
		// terminator.
		Path filePath = FileSystems.getDefault().getPath(path);
        String[] allLines = Files.readAllLines(filePath, charSet).toArray(new String[0]);
        String content = StringUtils.join(allLines, "\r\n");
        
        return parseContent(new TemplateReaderState(content));
	}
	
	static TemplateOperation[] readStream(InputStream inputStream)
	{
		// No charset reaches this path, so classpath templates ignore the charset passed to
		// TemplateCache.
		return parseContent(new TemplateReaderState(StreamUtils.toUTF8String(inputStream)));
	}
	
}
