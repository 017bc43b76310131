package com.oracle.determinations.util.text;

/**
 * Utility methods for manipulating HTML, but not tailored to any one HTML library.
 * <P>
 * This includes the methods to encode and decode HTML nodes, including special characters.
 */
public final class HTMLUtils {

    // Prevent creation of an instance
    private HTMLUtils() {
    }

    //
    // HTML to text conversion
    //

    /**
     * Decode HTML text by converting HTML characters to their textual representation.
     * 
     * Encoded HTML characters have the form &amp;<I>mnemonic</I>; or &amp;<I>#code</I>; where 
     * <I>mnemonic</I> is one of amp, quot, lt or gt and 
     * <I>code</I> is a unicode character value of the decoded character. 
     * This method decodes them either way, scanning the text from left to right.
     * 
     * @param text The encoded HTML text.
     * @return The HTML text with all HTML entity references resolved, or the original text if no decoding was needed.
     */
    public static final String decode( String text )
    {
        // A null input gives an empty string, not null.
        if( text == null ) {
            return "";
        }
        int len = text.length();

        StringBuilder message = null;

        // Textual content may be available before the next HTML encoded character
        int prev = 0, curr = 0;

        for( curr = 0; curr < len; curr++ ) {
            char c = text.charAt( curr );

            if( c == '&' ) {
                int curr2 = curr + 1;
                // Finds the next ';'; an '&' with none after it is copied through as is.
                while( curr2 < len && text.charAt( curr2 ) != ';' ) {
                    curr2++;
                }
                if( curr2 < len ) {

                    // Decode HTML character. Numeric values are represented by the
                    // unicode character code.
                    String encodedText = text.substring( curr + 1, curr2 );
                    char toAppend = (char) 0;

                    // One-character bodies such as "&x;" are never decoded and are left in the
                    // text.
                    if( encodedText.length() > 1 ) {
                        if( encodedText.charAt( 0 ) == '#' ) {
                            int intVal = -1;
                            // Only a lowercase 'x' marks hex; "&#X41;" fails to parse as decimal
                            // and is left undecoded.
                            if( encodedText.charAt( 1 ) == 'x' ) {
                                try {
                                    intVal = Integer.parseInt( encodedText.substring( 2 ), 16 );
                                }
                                catch( NumberFormatException ex ) {
                                    // Do nothing (drop the hex value)
                                }
                            }
                            else {
                                try {
                                    intVal = Integer.parseInt( encodedText.substring( 1 ) );
                                }
                                catch( NumberFormatException ex ) {
                                    // Do nothing (drop the decimal value)
                                }
                            }

                            if( intVal != -1 ) {
                                // Code points above 0xFFFF are truncated to 16 bits by the char
                                // cast, and a value of 0 is indistinguishable from "not decoded",
                                // so "&#0;" stays as is.
                                toAppend = (char) intVal;
                            }
                        }
                        else {
                            switch( encodedText ) {
                            case "quot":
                                toAppend = '"';
                                break;

                            case "lt":
                                toAppend = '<';
                                break;

                            case "gt":
                                toAppend = '>';
                                break;

                            case "amp":
                                toAppend = '&';
                                break;
                            }
                        }
                    }

                    if( toAppend != 0 ) {

                        // Allocate the response buffer only if we found an encoded character
                        if( message == null ) {
                            message = new StringBuilder( len );
                        }

                        // Output all of the text that occurred up to this point
                        if( prev < curr ) {
                            message.append( text.substring( prev, curr ) );
                        }

                        // Output the decoded character and update the output pointers
                        message.append( toAppend );

                        // Continues after the ';'; the loop increment then moves to the next
                        // character. Decoding is single pass, so "&amp;lt;" gives "&lt;", not "<".
                        curr = curr2;
                        prev = curr + 1;
                    }
                }
            }
        }

        // When nothing decodes, the same String instance is returned without copying.
        if( message == null ) {
            // No HTML encoding found
            return text;
        }

        if( prev < curr ) {
            // Output any text that follows the last encoded character
            message.append( text.substring( prev ) );
        }

        return message.toString();
    }

    /**
     * Runs of control characters and spaces (any char up to ' ') collapse to one space, and
     * leading and trailing whitespace is dropped; null gives "".
     */
    public static String normalizeWhitespace( String text )
    {
        if( text == null ) {
            return "";
        }
        final int len = text.length();

        StringBuilder message = null;

        // Start of the current run of non-whitespace characters
        int prev = 0, curr = 0;
        boolean inWhitespace = false;

        for( curr = 0; curr < len; curr++ )
        {
            char c = text.charAt( curr );

            // Anything above ' ' counts as text, so non-ASCII whitespace such as a non-breaking
            // space is kept.
            if( c > ' ' )
            {
                if( inWhitespace )
                {
                    prev = curr;
                    inWhitespace = false;
                }
            }
            else
            {
                if( !inWhitespace )
                {
                    if( prev < curr )
                    {
                        if( message == null )
                        {
                            // Allocate the output buffer for the remaining text.
                            message = new StringBuilder( len - prev );
                        }
                        else
                        {
                            message.append( ' ' );
                        }
                        message.append( text.substring( prev, curr ) );
                    }
                    inWhitespace = true;
                }
            }
        }

        // With no buffer there was at most one word: a lone word is returned without copying; a
        // string of only whitespace gives "".
        if( message == null )
        {
            // At most one run of non-whitespace characters found in the string
            return inWhitespace ? "" : text.substring( prev );
        }

        // The last word, if not followed by whitespace, gets a separator space and is appended.
        if( prev < curr && !inWhitespace )
        {
            message.append( ' ' );
            message.append( text.substring( prev ) );
        }

        return message.toString();
    }

    //
    // Text to HTML conversion
    //

    /**
     * Encode text as HTML.
     * <P> 
     * Characters that are encoded are &quot;, &amp;, &lt;, &gt; and Unicode characters above 127.
     * 
     * @param text The text.
     * @return The HTML encoded text.
     */
    public static final String encode( String text )
    {
        // A null input gives an empty string, not null.
        if( text == null ) {
            return "";
        }
        int len = text.length();

        StringBuilder message = null;

        // Textual content may be available before the next HTML encoded character
        int prev = 0, curr = 0;

        for( curr = 0; curr < len; curr++ ) {
            char c = text.charAt( curr );
            switch( c ) {
            // Apostrophes are not encoded, so the output is not safe inside single-quoted
            // attributes.
            case '"':
                if( message == null ) {
                    // Allocate the output buffer
                    // Allocated greater than the length of the original text
                    // as encoded HTML is likely to exceed it
                    message = new StringBuilder( len + 5 );
                }
                if( prev < curr ) {
                    // Characters before the HTML encoded character             
                    message.append( text.substring( prev, curr ) );
                }

                message.append( "&quot;" );
                prev = curr + 1;
                break;

            case '&':
                if( message == null ) {
                    message = new StringBuilder( len + 4 );
                }
                if( prev < curr ) {
                    message.append( text.substring( prev, curr ) );
                }

                message.append( "&amp;" );
                prev = curr + 1;
                break;

            case '<':
                if( message == null ) {
                    message = new StringBuilder( len + 3 );
                }
                if( prev < curr ) {
                    message.append( text.substring( prev, curr ) );
                }

                message.append( "&lt;" );
                prev = curr + 1;
                break;

            case '>':
                if( message == null ) {
                    message = new StringBuilder( len + 3 );
                }
                if( prev < curr ) {    
                    message.append( text.substring( prev, curr ) );
                }

                message.append( "&gt;" );
                prev = curr + 1;
                break;

            default:
                // Every char from 128 up becomes a decimal reference per UTF-16 unit, so a
                // surrogate pair becomes two references, one for each half.
                if( c >= 128 ) {
                    if( message == null ) {
                        message = new StringBuilder( len + 8 );
                    }
                    if( prev < curr ) {
                        message.append( text.substring( prev, curr ) );
                    }

                    message.append( "&#" ).append( (int) c ).append( ';' );
                    prev = curr + 1;
                }
            }
        }

        if( message == null ) {
            // No encoding found
            return text;
        }

        if( prev < curr ) {
            // Output any text that follows the last encoded character
            message.append( text.substring( prev ) );
        }

        return message.toString();
    }
}
