package com.oracle.determinations.interview.web.common.util;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionSanitiser;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;
import com.oracle.determinations.util.text.HTMLUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * General-purpose string encoding utils
 *
 */
public final class EncodingUtils
{
    /**
     * HTML substitution sanitiser
     */
    public static final class HTMLSubstitutionSanitiser implements SubstitutionSanitiser {
        private HTMLSubstitutionSanitiser() {}
        public String sanitise(String rawValue) { return htmlEncode(rawValue); }        
    }
    
    /**
     * Prefix to use for illegal IDs
     */
    private static char ID_PREFIX = 'A';
    
    /**
     * HTML substitution sanitiser instance
     */
    public static final HTMLSubstitutionSanitiser HTML_SANITISER = new HTMLSubstitutionSanitiser();
    
    /**
     * Escapes ' and " characters in specified string to make it 
     * possible to insert it inside value expressed in literal format
     * in JavaScript
     * @param rawString input string
     * @return escaped string
     */
    public static String jsVarEncode(String rawString)
    {
        if(rawString==null || rawString.length()==0)
        {
            return "";
        }
                
        StringBuffer sb = new StringBuffer();
        
        char[] chars = rawString.toCharArray();
        
        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            
            // control characters (below 0x20 and 0x80-0x9f) and the
            // 0x2000-0x20ff range are written as \\u escapes so the
            // javascript parser does not get confused by them
            
            if (c == '\n' || c == '\r') continue; // line breaks are dropped
            
            if (c == '\"' || c == '\'' || c == '\\')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || (0x80 <= c && c < 0xa0) || (0x2000 <= c && c < 0x2100))
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u0000", 0, 6 - hex.length());
                sb.append(hex);
            }
            else
            {
                sb.append(c);
            }
        }
       
        return sb.toString();
    }
    
  /**
   * As jsVarEncode but used for multiline strings
   * @param rawString 
   * @return escaped string
   */
    public static String jsMultilineVarEncode(String rawString)
    {
        if(rawString==null || rawString.length()==0)
        {
            return "";
        }
                
        StringBuffer sb = new StringBuffer();
        
        char[] chars = rawString.toCharArray();
        
        for (int i = 0; i < chars.length; i++)
        {
          
			char c = chars[i];

			if (c == '\r')
			{
				sb.append('\\').append('r');
			}
			else if (c == '\n')
			{
				sb.append('\\').append('n');
			}
			else if (c == '\"' || c == '\'' || c == '\\')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20 || (0x80 <= c && c < 0xa0) || (0x2000 <= c && c < 0x2100))
			{
				// other control characters (below 0x20 and 0x80-0x9f)
				// and the 0x2000-0x20ff range are written as \\u escapes
				// so the javascript parser does not get confused by them
				String hex = Integer.toHexString(c);
				sb.append("\\u0000", 0, 6 - hex.length());
				sb.append(hex);
			}
			else
			{
				sb.append(c);
			}
        }
       
        return sb.toString();
    }
    
    
    /**
     * Encode string that should be used as part of URL to 
     * make all non printable ASCII characters escaped
     * @param rawString string to encode
     * @return encoded string, or the original string if encoding is not suppported
     */
    public static String urlEncode(String rawString)
    {
        try
        {
            return URLEncoder.encode(rawString, WebConstants.UTF8_CHARACTER_ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
            
            return rawString;
        }
    }
    
    /**
     * Format a double into the canonical representation used for
     * data submissions to web services.
     * @param d input data
     * @return canonical formatted value
     */
    public static String formatISO(Double d)
    {
        return DoublePrecisionFormatter.CANONICAL_ROUNDED.format(d);
    }
    
    /**
     * Encode string that should be used as part of a HTML element ID
     * to make it viable, ie: start with a letter (against CSS parser
     * specification), and only use an approved character set
     * (against DOM specification) 
     * @param id element ID to encode
     * @return encoded ID
     */
    public static String elementIdEncode(String id)
    {
        if(id==null || id.length()==0)
        {
            return ""+ID_PREFIX;
        }
        
        StringBuffer buffer = new StringBuffer(id.length());
        
        if(!Character.isLetter(id.charAt(0)))
            buffer.append(ID_PREFIX);
        
        for (int i = 0; i < id.length(); i++)
        {
            char c = id.charAt(i);
            
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':'|| c == '.')
            {
                buffer.append(c);
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Encode string to prevent HTML insertion
     * @param rawValue input string to encode
     * @return encoded string
     */
    public static String htmlEncode(String rawValue)
    {
        return HTMLUtils.encode(rawValue);
    }
    
    /**
     * Get substituted text from an input string and substitution 
     * context, under the assumption that input string is not sanitised
     * and all %-delimited expressions should be substituted
     * @param rawCaption input caption to substitute (not sanitised)
     * @param substitutionContext substitution context
     * @return substituted and sanitised text 
     */
    public static String getHTMLSubstitutedCaption(String rawCaption, EntityInstance substitutionContext)
    {    
        return SubstitutionUtils.getSubstitutedText(rawCaption, substitutionContext, HTML_SANITISER);
    }
    
    /**
     * Take a raw string already containing %-delimited fragments
     * for substitution, mark any still-delimited fragments as raw
     * and escape all other text characters that are significant to HTML.
     * Assumes there are an even number of unescaped delimiters.
     * 
     * @param rawText input text
     * @return sanitised text for use in generated HTML pages
     */
    public static String sanitiseRawText(String rawText)
    {
        StringWriter outText = new StringWriter();
        String[] tokens = SubstitutionUtils.getTokens(rawText);
        
        for (int i = 0; i < tokens.length; i++)
        {
            String tok = tokens[i];
            
            if (i % 2 == 0)
            {
                outText.append(htmlEncode(tok));
            }
            else
            {
                outText.append('%');
                outText.append(tok);
                outText.append('%');
            }
        }
        
        return outText.toString();
    }
}
