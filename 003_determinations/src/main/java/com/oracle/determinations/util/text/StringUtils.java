package com.oracle.determinations.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utilities.
 */
public final class StringUtils 
{
  private StringUtils()
  {
    
  }
  
  /**
   * Split text into a list on a delimiter string.
   * @param str String to split
   * @param delimiter String delimiter to split on.
   * @return String[] List of string values.
   */
  public static String[] split(String str, String delimiter)
  {
    List<String> values = new ArrayList<String>();
    // Adjacent delimiters and a delimiter at either end produce empty entries, so "a,,b" gives
    // "a", "", "b"; an empty delimiter would never advance and never end the loop.
    int pos = 0, nextPos = str.indexOf(delimiter, pos);
    while (nextPos >= 0)
    {
      values.add(str.substring(pos, nextPos));
      pos = nextPos + delimiter.length();
      nextPos = str.indexOf(delimiter, pos);
    }
    // The remainder is always added, so a string without the delimiter returns a one-element array
    // holding the whole string.
    values.add(str.substring(pos));
    
    String[] valueArray = new String[values.size()];
    values.toArray(valueArray);
    
    return valueArray;
  }
  
  /**
   * Return TRUE if string search is contained in string str.
   * @param str String - string to find in.
   * @param search String - string to find.
   * @return boolean True if search string is contained in str string.
   */
  public static boolean contains(String str, String search)
  {
    return str.indexOf(search) >= 0;
  }

  /**
   * Return true if string argument is null, empty or just whitespace.
   * @param str Candidate string.
   * @return boolean True if string is null, empty or blank (whitespace only).
   */
  public static boolean isEmpty(String str)
  {
    // Blank here means null or trimmed to zero length, unlike isBlank, which does not trim.
    return str == null || "".equals(str.trim());
  }
  
  /**
   * Null-safe trimmer. If str is null, will return null.
   * @param str Text to trim.
   * @return String Trimmed text.
   */
  public static String trim(String str)
  {
    if (str == null)
    {
      return str;
    }
    
    return str.trim();
  }
  
  /**
   * Replace occurrences of find string in str with replace string.
   * @param str String to change.
   * @param find String to find.
   * @param replace String to replace with.
   * @return String resulting string.
   */
  public static String replace(String str, String find, String replace)
  {
    int pos = str.indexOf(find);
    if (pos < 0)
    {
      // When there is no match, the same instance is returned unchanged.
      return str;
    }

    int lastPos = 0;
    String result = "";
    while (pos >= 0)
    {
      result += str.substring(lastPos, pos) + replace;
      // Matches do not overlap, since the search resumes after the whole match: replacing "aa" in
      // "aaa" gives one replacement.
      lastPos = pos + find.length();
      pos = str.indexOf(find, lastPos);
    }
    result += str.substring(lastPos);
    
    return result;
  }

  /**
   * Join an array of CharSequence with a separator.
   * @param source T[] - array of values to join
   * @param separator String - separator
   * @return String joined with separators.
   */
  public static <T extends CharSequence> String join(T[] source, String separator)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < source.length ; ++i)
    {
      CharSequence value = source[i];
      if (i > 0)
      {
        // only add separator if it's not the first value
        builder.append(separator);
      }
      builder.append(value);
    }
    
    return builder.toString();
  }
  
  /**
   * Join an iterable of CharSequence with a separator.
   * @param source Iterable - values to join
   * @param separator String - separator
   * @return String joined with separators.
   */
  public static String join(Iterable<? extends CharSequence> source, String separator)
  {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (CharSequence value : source)
    {
      if (!first)
      {
        // only add separator if it's not the first value
        builder.append(separator);
      }
      else
      {
        first = false;
      }
      builder.append(value);
    }
    
    return builder.toString();
  }
  
  /**
   * Returns specified value with any unsafe XML characters replaced with their safe
   * substitutions. Characters outside the printable ASCII range are written like this: &#52; where
   * the number refers to the original character value.
   * @param v Text to encode.
   * @return String HTML encoded version of <code>v</code>.
   */
  public static String htmlEncode(String v)
  {
    StringBuilder builder = new StringBuilder();
    for (int idx = 0; idx < v.length(); ++idx)
    {
      char ch = v.charAt(idx);
      switch (ch)
      {
        case '<':
          builder.append("&lt;");
          break;

        case '>':
          builder.append("&gt;");
          break;

        case '&':
          builder.append("&amp;");
          break;

        case '\'':
          builder.append("&apos;");
          break;

        case '\"':
          builder.append("&quot;");
          break;

        default:
          // Control characters below 0x20 and anything above 0x7E are written as decimal
          // references, so a tab becomes "&#9;" and DEL (0x7F) passes through unchanged.
          if (ch < 0x20 || ch > 0x7F)
          {
            builder.append("&#" + (int)ch + ";");
          }
          else
          {
            builder.append(ch);
          }
          break;
      }
    }
    
    return builder.toString();    
  }

  /**
   * Split a text string into tokens based on TitleCase text rules. The string is split wherever the
   * character type changes, except that an uppercase letter followed by a lowercase letter stays
   * together. For example "anItem" is split into "an" and "Item", and "FooBARBaz" is split into
   * "Foo", "BAR" and "Baz".
   * @param str String containing the word as TitleCase text.
   * @return String[] of tokens or null if the string is null.
   */
  public static String[] splitTitleCase(String str)
  {
    String[] result = null;
    
    if (str != null)
    {
      List<String> resultList = new ArrayList<>();
      int lastType = 0, rIndex, rStart = 0, uppercaseCount = 0;

      for (rIndex = 0; rIndex < str.length(); rIndex++)
      {
        char c = str.charAt(rIndex);
        int cType = Character.getType(c);

        // lastType is 0 only before the first character, so no split happens at position 0.
        if (lastType != 0 && lastType != cType)
        {
          // characters of a different type to the last character seen. Check for the 
          // camelCase rules for title case (and default to camelCase if neither upper nor
          // lowercase set
          boolean isTitleCase = (lastType == Character.UPPERCASE_LETTER) && (cType == Character.LOWERCASE_LETTER);
          if (!isTitleCase)
          {
            // It isn't TitleCase, so to remove the need to checking the type on each iteration, I'm assuming we default
            // back to camelCase where the case of the parts can be changed with impunity
            resultList.add(str.substring(rStart, rIndex));

            rStart = rIndex;
          }
          else if (isTitleCase && uppercaseCount > 1)
          {
            // found an uppercase sequence already, so the new word starts at the last uppercase letter
            // and the rest of the uppercase sequence becomes a part of its own
            resultList.add(str.substring(rStart, rIndex - 1));
            rStart = rIndex - 1;
          }
        }

        lastType = cType;
        // The count is the length of the current run of uppercase letters and resets on any other
        // type.
        uppercaseCount = cType == Character.UPPERCASE_LETTER ? ++uppercaseCount : 0;
      }

      if (rStart < rIndex)
      {
        // add any remaining text
        resultList.add(str.substring(rStart));
      }

      result = resultList.toArray(new String[0]);
    }
    
    return result;
  }
  
  /**
   * Return the text in Title Case.
   * @param text String - string to convert 
   * @return String converted text
   */
  public static String toTitleCase(String text)
  {
    if (!isEmpty(text))
    {
      char c = text.charAt(0);
      text = Character.toTitleCase(c) + text.substring(1);
    }

    return text;
  }
  
  /**
   * Null-safe String equals comparison. It can be interpreted as meaning that one null 
   * string is similar to another null string.
   * @param source String - first string to compare
   * @param target String - second string to compare
   * @return boolean true if both null or string equals, false otherwise.
   */
  public static boolean equals(String source, String target)
  {
    if (source == null && target == null)
    {
      return true;
    }
    else if (source != null && target == null)
    {
      return false;
    }
    else if (source == null && target != null)
    {
      return false;
    }
    else
    {
      return source.equals(target);
    }
  }
  
  /**
   * Each byte gives two uppercase hex digits, with the high nibble first; masking with 0x0F keeps
   * negative bytes in range, so (byte)0xAB gives "AB".
   */
  private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] data)
  {
    char[] response = new char[data.length * 2];
    for (int pos = 0, idx = 0 ; idx < data.length; ++idx)
    {
      byte v = data[idx];
      response[pos++] = hexArray[(v >> 4) & 0x0F];
      response[pos++] = hexArray[v & 0x0F];
    }
    return new String(response);
  }
  
  // matches {n} where n is a number of up to three digits
  private final static Pattern FORMAT_PATTERN = Pattern.compile("\\{([0-9][0-9]?[0-9]?)\\}");
  
  /**
   * Format a string based on substituting the {n} with the n-th parameter value.
   * 
   * @param pattern String containing the {n} substitution markers (where n is the 0-based parameter number.
   * @param args Object... of parameters to substitute wherever the value {n} occurs in the pattern string.
   * @return String resulting string.
   */
  public static String format(final String pattern, final Object ... args)
  {
    // pre-test to see if we can take a shortcut and return early rather than processing the string for nothing.
    if (pattern == null || args == null || args.length == 0 || pattern.indexOf('{') < 0)
    {
      return pattern;
    }
    
    final Matcher matcher = FORMAT_PATTERN.matcher(pattern);
    StringBuilder builder = new StringBuilder(pattern.length());
    int base = 0;

    while (matcher.find())
    {
      final int idx = Integer.parseInt(matcher.group(1));
      
      // An index outside the argument range is skipped, leaving the marker text, including its
      // braces, in the output.
      if (idx < 0 || idx >= args.length)
      {
        continue;
      }
      
      final int curr = matcher.start();
      
      if (base < curr)
      {
        builder.append(pattern.substring(base, curr));
      }
      
      builder.append(args[idx]);
      base = matcher.end();
    }
    
    // matched nothing so exit early and return original.
    if (base == 0)
    {
      return pattern;
    }
    
    if (base < pattern.length())
    {
      builder.append(pattern.substring(base));
    }
    
    return builder.toString();
  }
  
  /**
   * Function to determine if the specified String is null or zero length.
   * @param v String to test for "blankness".
   * @return boolean - TRUE if string is null or zero-length.
   */
  public static boolean isBlank(String v)
  {
    return (v == null || v.length() == 0);
  }
  
  /**
   * Transform a List of Objects into a List of Strings.
   * @param values List of Object to transform to List of String.
   * @return List of String
   */
  public static List<String> toStringList(List<? extends Object> values)
  {
    List<String> result = new ArrayList<String>(values.size());
    for (Object obj : values)
    {
      // Null elements become the text "null".
      result.add(String.valueOf(obj));
    }
    
    return result;
  }
}
