/*
 * Stand-in for the rule-execution server host's URI encoding helper.
 */
package com.oracle.determinations.server.util.encoding;

import java.nio.charset.StandardCharsets;

public final class UTF8EncodingUtils
{
    private UTF8EncodingUtils()
    {
    }

    /**
     * Percent-encodes, as UTF-8, every character of the path that may not stand in a URI path;
     * '/' and the unreserved and sub-delimiter characters are kept.
     */
    public static String encodeURI(String path)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~/!$&'()*+,;=:@".indexOf(c) >= 0)
            {
                sb.append((char) c);
            }
            else
            {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }
}
