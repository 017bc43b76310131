/*
 * Escapes XML markup characters in strings and tests text for leading or trailing whitespace. Both
 * methods are static and keep no state; the buffer writer uses the escaping for element data and
 * attribute values.
 */
package com.oracle.determinations.util.xml;

/**
 * String-specific XML utilities.
 */
public final class XMLStringUtils
{
    private XMLStringUtils()
    {}

    /**
     * Escape the characters in the String that are illegal in XML.
     */
    public static String escapeXML(final String source)
    {
        if (source == null)
        {
            return null;
        }

        // The builder is created only at the first special character, so input needing no escaping
        // is returned as the same instance.
        StringBuilder buffer = null;
        int i = 0;
        int prevOffset = 0;

        for (final int len = source.length(); i < len; i++)
        {
            final char c = source.charAt(i);

            switch (c)
            {
                case '<':
                case '&':
                case '>':
                case '"':
                    if (buffer == null)
                    {
                        // Sizes the builder for some growth, e.g. a length of 3 gives (3+3)/4*5 =
                        // 5 chars.
                        buffer = new StringBuilder((len + 3) / 4 * 5);
                    }

                    // Copies the plain run since the last special character, e.g. "a" of "a<b"
                    // before "&lt;".
                    if (prevOffset < i)
                    {
                        buffer.append(source.substring(prevOffset, i));
                    }

                    switch (c)
                    {
                      case '"':
                        buffer.append("&quot;");
                        break;
                      case '&':
                        buffer.append("&amp;");
                        break;
                      case '<':
                        buffer.append("&lt;");
                        break;
                      case '>':
                        buffer.append("&gt;");
                        break;
                      default:
                        buffer.append("&#").append(Integer.toString(c)).append(';');
                        break;
                    }

                    // The next plain run starts after this character; for "a<b" prevOffset becomes
                    // 2.
                    prevOffset = i + 1;
                    break;
            }
        }

        if (buffer == null)
        {
            return source;
        }

        // Appends the trailing plain run, the "b" of "a<b", giving "a&lt;b".
        if (prevOffset < i)
        {
            buffer.append(source.substring(prevOffset, i));
        }

        return buffer.toString();
    }

    /**
     * Does this string need to be enclosed in a CDATA section?
     *
     * @param text the string to be tested.
     *
     * @return {@code true} if it contains leading or trailing whitespace
     */
    public static boolean needsCDATA(final String text)
    {
        // trim drops characters up to the space code at both ends, so " x" (length 2, trimmed 1)
        // yields true; null yields false.
        return text != null && text.trim().length() != text.length();
    }
}
