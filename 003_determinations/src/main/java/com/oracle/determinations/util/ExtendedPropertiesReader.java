/*
 * Parses a line-based key=value text format into a map whose values are either a String or a List
 * of Strings. A value becomes a List when its key appears more than once or when the value holds
 * unescaped commas. read decodes the whole stream into the lines list, then walks it with
 * nextLine. nextLine shares the lineidx cursor with the continuation loop, so each joined line is
 * consumed once. Each assignment then passes through interpretValue, which runs the unescape state
 * machine on key and value, and storeValue, which merges repeated keys into a list.
 */
package com.oracle.determinations.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExtendedPropertiesReader
{
    /**
     * Holds the parsed entries and is returned as is by read; read creates a fresh reader for
     * every call.
     */
    private final HashMap<String, Object> result = new HashMap<String, Object>();
    
    /**
     * Raw lines and the cursor into them. read sets both before nextLine is first called, since
     * nextLine dereferences lines.
     */
    private List<String> lines;
    private int lineidx;
    
    private ExtendedPropertiesReader()
    {
    }
    
    /**
     * Advances lineidx past blank lines and past lines whose first non-space character is '#', and
     * returns the next remaining line trimmed. Returns null once all lines are used. Trimming
     * happens first, so an indented '#' still marks a comment.
     */
    private String nextLine()
    {
        while (lineidx < lines.size())
        {
            String line = lines.get(lineidx++).trim();
            if (line.length() != 0 && line.charAt(0) != '#')
            {
                return line;
            }
        }       
        return null;
    }
    
    /**
     * Stores a single value as a plain String. On the second value for the same key it swaps in an
     * ArrayList holding both, and later values append to it, so storing x=a, x=b, x=c ends with
     * [a, b, c] in file order.
     */
    private void storeValue(String key, String value)
    {
        if (result.containsKey(key))
        {
            Object existing = result.get(key);
            List<String> items;
            if (existing instanceof String)
            {
                items = new ArrayList<String>();
                items.add((String)existing);
                result.put(key, items);
            }
            else
            {
                items = (List<String>)existing;
            }
            items.add(value);
        }
        else
        {
            result.put(key, value);
        }
    }
    
    /**
     * Decodes the stream with the given charset name and parses every assignment. Lines without
     * '=' are skipped. The key is everything before the first '=', so values may themselves
     * contain '='. Key and value are both trimmed.
     */
    public static Map<String, Object> read(InputStream stream, String encoding) throws IOException
    {
        ExtendedPropertiesReader reader = new ExtendedPropertiesReader();
        
        BufferedReader lineReader = new BufferedReader(new InputStreamReader(stream, encoding));

        reader.lines = new ArrayList<String>();
        //load all lines with continuations
        String line;
        while (null != (line = lineReader.readLine()))
        {
            reader.lines.add(line);
        }
        
        //parse them
        reader.lineidx = 0;
        while (null != (line = reader.nextLine()))
        {
            int equalPos = line.indexOf('=');
            if (equalPos == -1)
            {
                continue;
            }

            String key = line.substring(0, equalPos).trim();
            String value = line.substring(equalPos + 1).trim();
            // A value ending in a backslash continues on the next non-comment line: the backslash
            // is removed and that trimmed line is appended, so 'a\' followed by '  b' gives 'ab'.
            // If the input runs out first, the trailing backslash stays and unescape later drops
            // it.
            while (value.endsWith("\\"))
            {
                String next = reader.nextLine();
                if (next == null)
                {
                    break;
                }
                else
                {
                    value = value.substring(0, value.length() - 1) + next;
                }
            }
            
            reader.interpretValue(key, value);
        }

        return reader.result;
    }
    
    /**
     * Ignores empty values, splits the value on unescaped commas and stores each piece trimmed
     * under the unescaped key. The key is unescaped without comma splitting, so it yields exactly
     * one token. 'k=a, b' therefore stores k as the list [a, b].
     */
    private void interpretValue(String key, String value)
    {
        if (value.equals(""))
        {
            return; //skip empty value specifications
        }
        List<String> keyTokens = unescape(key, false);
        List<String> valueTokens = unescape(value, true);
        String keyToken = keyTokens.get(0);
        for (String v: valueTokens)
        {
            storeValue(keyToken, v.trim());
        }
    }

    private static final int UInitState = 0;
    private static final int UEscapeState = 1;
    private static final int UUnicode1State = 2;
    private static final int UUnicode2State = 3;
    private static final int UUnicode3State = 4;
    private static final int UUnicode4State = 5;
    private static final int UCommaState = 6;
    
    private static List<String> unescape(String token, boolean interpretCommas)
    {
        List<String> tokens = null;
        
        StringBuilder builder = null;
        int length = token.length();
        int state = UInitState;
        int idx = 0;
        int prevIndex = 0;
        char unicodeChar = 0;
        
        for (; idx < length; idx++)
        {
            char c = token.charAt(idx);
            switch(state)
            {
                case UInitState:
                    if (c == '\\')
                    {
                        if (builder == null)
                        {
                            builder = new StringBuilder();
                        }
                        if (prevIndex < idx)
                        {
                            builder.append(token.substring(prevIndex, idx));
                        }
                        state = UEscapeState;
                    }
                    else 
                    if (c ==',' && interpretCommas)
                    {
                        if (builder == null)
                        {
                            builder = new StringBuilder();
                        }
                        if (prevIndex < idx)
                        {
                            builder.append(token.substring(prevIndex, idx));
                        }
                        if (tokens == null)
                        {
                            tokens = new ArrayList<String>(5);
                        }
                        // Ends the current piece at the comma. For 'a, b' this adds 'a',
                        // UCommaState then skips the space, and 'b' starts the next piece at its
                        // own index.
                        tokens.add(builder.toString());
                        builder = new StringBuilder();
                        prevIndex = idx+1;
                        state = UCommaState;
                    }
                    break;
                    
                case UEscapeState:
                    if (c == 't')
                    {
                        builder.append('\t');
                        state = UInitState;
                        prevIndex = idx + 1;
                    }
                    else 
                    if (c == 'n')
                    {
                        builder.append('\n');
                        state = UInitState;
                        prevIndex = idx + 1;
                    }
                    else
                    if (c == 'f')
                    {
                        builder.append('\f');
                        state = UInitState;
                        prevIndex = idx + 1;
                    }
                    else
                    if (c == 'r')
                    {
                        builder.append('\r');
                        state = UInitState;
                        prevIndex = idx + 1;
                    }
                    else 
                    if (c == 'u')
                    {
                        state = UUnicode1State;
                    }
                    else 
                    {
                        // For an unrecognised escape, the backslash is dropped and copying resumes
                        // at this character, so the character is emitted unchanged.
                        state = UInitState;
                        prevIndex = idx;
                    }
                    break;
                case UUnicode1State:
                    unicodeChar = (char)(fromHex(c) * 16 * 16 * 16);
                    state = UUnicode2State;
                    break;
                case UUnicode2State:
                    unicodeChar  += (char)(fromHex(c) * 16 * 16);
                    state = UUnicode3State;
                    break;
                case UUnicode3State:
                    unicodeChar  += (char)(fromHex(c) * 16);
                    state = UUnicode4State;
                    break;
                case UUnicode4State:
                    unicodeChar  += (char)(fromHex(c) * 1);
                    builder.append(unicodeChar);
                    state = UInitState;
                    prevIndex = idx+1;
                    break;

               
               case UCommaState:
               // A comma straight after a separator adds an empty piece, so 'a,,b' yields a, an
               // empty string and b. Whitespace before the next piece is skipped here.
               if (c == ',')
               {
                    tokens.add("");
               }
               else 
               {
                    if (!Character.isWhitespace(c))
                    {
                        state = UInitState;
                        prevIndex = idx;
                    }
               }

            }
        }
        
        // The trailing plain run is copied only when scanning ended in plain text. A token ending
        // right after a comma adds an empty final piece, and one ending inside an escape drops the
        // unfinished sequence.
        if (builder != null)
        {
            if (state == UInitState && prevIndex < idx) 
            {
                //prevIndex equals idx if the value ends with an escape sequence
                builder.append(token.substring(prevIndex));
            }
            if (tokens == null)
            {
                tokens = new ArrayList<String>(1);
            }
            tokens.add(builder.toString());
            return tokens;
        }
        else
        {
            return Collections.singletonList(token);
        }
    }
    
    /**
     * Maps one hex digit, upper or lower case, to its value 0 to 15. Any other character raises
     * IllegalArgumentException naming that character.
     */
    private static char fromHex(char token)
    {
        switch (token)
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return (char)(token - '0');
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return (char)(token - 'a' + 10);
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                return (char)(token - 'A' + 10);
            default:
                throw new IllegalArgumentException("Unicode escape sequence cannot contain the value " + token);
        }       
    }
}
