/*
 * Serializes a map of String or List-of-String values into key=value lines, using the comma and
 * backslash escaping the reader undoes. A List value is written comma-joined on one line, which
 * the reader splits back into a list.
 */
package com.oracle.determinations.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ExtendedPropertiesWriter
{
    private ExtendedPropertiesWriter()
    {
    }
    
    /**
     * Prefixes every backslash and comma with a backslash, building a copy only when one occurs,
     * so 'a,b' becomes 'a\,b'.
     */
    private static String encode(String v)
    {
        StringBuffer encoder = null;
        int b = 0;
        for (int idx = 0; idx < v.length(); idx++)
        {
            char ch = v.charAt(idx);
            if (ch == '\\' || ch == ',')
            {
                if (encoder == null)
                {
                    encoder = new StringBuffer();
                }
                encoder.append(v.substring(b, idx));
                encoder.append('\\');
                encoder.append(ch);
                b = idx + 1;
            }
        }
        if (encoder == null)
        {
            return v;
        }
        else
        {
            encoder.append(v.substring(b, v.length()));
            return encoder.toString();
        }
    }
    
    /**
     * Builds all lines in memory, each ending in CR LF, and writes the bytes once in the given
     * charset. Keys are written unescaped, in the map's key iteration order.
     */
    public static void writeTo(OutputStream stream, String encoding, Map<String, Object> properties) throws IOException
    {
        Iterator<String> iter = properties.keySet().iterator();
        StringBuffer result = new StringBuffer();
        while (iter.hasNext())
        {
            String key = iter.next();
            Object value = properties.get(key);
            String line;
            if (value instanceof List)
            {
                List<String> values = (List<String>)value;
                Iterator<String> viter = values.iterator();
                StringBuffer buffer = new StringBuffer();
                boolean first = true;
                while (viter.hasNext())
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        // The separator goes before every element except the first, so [a, b]
                        // becomes 'a,b' with no trailing comma.
                        buffer.append(',');
                    }
                    buffer.append(encode(viter.next()));
                }
                line = key + "=" + buffer.toString();
            }
            else
            {
                line = key + "=" + encode((String)value);
            }
            result.append(line);
            result.append('\r');
            result.append('\n');
        }
        stream.write(result.toString().getBytes(encoding));
    }
}
