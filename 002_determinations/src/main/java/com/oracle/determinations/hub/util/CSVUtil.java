/*
 * Turns one row of values into one delimited text line, quoting only the fields that need it.
 */
package com.oracle.determinations.hub.util;

/**
 * Writes rows of values as delimiter-separated text.
 */
public final class CSVUtil
{
    private CSVUtil()
    {
    }

    /**
     * Joins the values with the separator. A null value is written as an empty field. A value that
     * holds the separator, a double quote or a line break is put in double quotes, with each double
     * quote inside doubled.
     */
    public static String formatValues(final Object[] values, final char separator)
    {
        final StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string.
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(separator);
            }
            if (values[i] == null)
            {
                // The separator is already written, so with ',' the row a, null, b gives a,,b.
                continue;
            }
            final String value = String.valueOf(values[i]);
            if (value.indexOf(separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                    || value.indexOf('\r') >= 0)
            {
                // E.g. with ',' the value say "hi", x becomes "say ""hi"", x".
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            }
            else
            {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
