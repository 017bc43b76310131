package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.DisplayableMessage;
import com.oracle.determinations.hub.model.LocalizableMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class contains static utility methods to escape and format strings,
 * for use in templates.
 *
 */
public final class TemplateUtil
{
    /**
     * Patterns for formatDateTime. The TZ variant adds the numeric offset and is only used when no
     * zone is given.
     */
    private static final Logger log = Logger.getLogger(TemplateUtil.class);
    private static final String DATETIME_FORMAT_TZ = "dd MMM yyyy hh:mm:ss a Z";  //$NON-NLS-1$
    private static final String DATETIME_FORMAT = "dd MMM yyyy hh:mm:ss a"; //$NON-NLS-1$
    
    private TimeZone tz;
    private Localizer localizer;
    
    /**
     * Construct an instance bound to a particular timezone and localizer
     * @param tz The timezone, or null to use default timezone
     * @param localizer The localizer, used for date formatting - required
     */
    public TemplateUtil(TimeZone tz, Localizer localizer)
    {
        // A null zone is resolved once, here, so formatFriendlyDate always has a zone to pass.
        this.tz = (tz != null ? tz : TimeZone.getDefault());
        this.localizer = localizer;
    }
    
    
    /**
     * Return the param text as a url
     *
     * @param text text to be transformed
     * @return text as a url
     */
    public static String url(String text)
    {
        if (text == null)
        {
            return "";
        }
        try
        {
            // URLEncoder does form encoding and turns a space into '+'. Swapping that for %20
            // makes the result usable in paths too. A literal '+' in the input was already encoded
            // as %2B, so only spaces change. For example, "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            // this can't actually happen.
            log.error("error getting encoded string");
        }
        // Only reached if UTF-8 were unavailable; the caller gets "" rather than an exception.
        return "";
    }

    /**
     * Convert an object to an html string.  Convert it to a string, and then escape
     * @param obj Object to be converted. If null, just get the empty string
     * @return The HTML Escaped form of object's toString() method
     */
    public static String html(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        return html(obj.toString());
    }
    /**
     * Convert strings to valid HTML format, encoding double quotes, ampersands
     * and angle brackets as their corresponding entities. For all non-ASCII
     * characters, we use the HTML entity encoding &#kkk; Where kkk is the integer
     * representation of the character in UNICODE.
     *
     * Finally, we do all this only on strings that are not null. If the
     * string is null, we simply return the empty string.
     *
     * @param text text to be transformed
     * @return HTML Escaped representation of text
     */
    public static String html(String text)
    {
        // return an empty string if null is passed in
        if (text == null)
        {
            return "";
        }

        // The builder is created only on the first character that needs escaping. If none does,
        // the input instance itself is returned.
        StringBuilder message = null;

        int len = text.length();
        // prev marks the start of the run of characters not yet copied. Each escape copies
        // text[prev, curr) and then skips the escaped character.
        int prev = 0, curr = 0;
        for (; curr < len; curr++)
        {
            char c = text.charAt(curr);
            switch (c)
            {
                case '"':
                    if (message == null)
                    {
                        // The sizes passed to StringBuilder are only initial capacities. The
                        // builder grows as needed.
                        message = new StringBuilder(len + 5);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&quot;");
                    prev = curr + 1;
                    break;
                case '&':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 4);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&amp;");
                    prev = curr + 1;
                    break;
                case '<':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 3);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&lt;");
                    prev = curr + 1;
                    break;
                case '>':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 3);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&gt;");
                    prev = curr + 1;
                    break;
                default:
                    // This works per UTF-16 unit in decimal. For example, 'é' becomes "&#233;",
                    // and a character outside the BMP becomes two references, one per surrogate.
                    // Apostrophes are not matched in this switch and pass through; xml() is the
                    // one that escapes them.
                    if (c >= 0x80)
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&#").append((int) c).append(';');
                        prev = curr + 1;
                    }
                    break;
            }
        }

        if (message == null)
        {
            return text;
        }
        // Copies the unescaped tail after the last escaped character.
        if (prev < curr)
        {
            message.append(text.substring(prev));
        }
        return message.toString();
    }

    /**
     * Convenience method for localizing dates
     * @param theDateTime Date time
     * @return String Date time using the timezone associated with this bound instance
     */
    public String formatFriendlyDate(Date theDateTime) 
    {
        // Uses the zone bound at construction, not the JVM default, and the localizer's locale.
        LocalizableMessage msg = DateUtil.formatFriendlyDate(theDateTime, this.tz, localizer.getLocale());
        return localizer.html(msg);
    }
    
    /**
     * Localize a message and and make a JavaScript string version of its text 
     * @param msg Message to format
     */
    public String jsonMsg(DisplayableMessage msg)
    {
        // The localized text is passed to json, so the result comes back quoted, or "" if localize
        // returned null.
        return json(localizer.localize(msg));
    }
    
    /**
     * Escapes text to Xml encoding
     *
     * @param text text to be transformed
     * @return The XML escaped version of text, or "" if text is null
     */
    public static String xml(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder message = null;
        int len = text.length();
        int prev = 0, curr = 0;
        for (; curr < len; curr++)
        {
            char c = text.charAt(curr);
            switch (c)
            {
                case '"':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 5);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&quot;");
                    prev = curr + 1;
                    break;
                case '\'':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 5);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&apos;");
                    prev = curr + 1;
                    break;
                case '&':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 4);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&amp;");
                    prev = curr + 1;
                    break;
                case '<':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 3);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&lt;");
                    prev = curr + 1;
                    break;
                case '>':
                    if (message == null)
                    {
                        message = new StringBuilder(len + 3);
                    }
                    if (prev < curr)
                    {
                        message.append(text.substring(prev, curr));
                    }
                    message.append("&gt;");
                    prev = curr + 1;
                    break;
                default:
                    if (c >= 0x80)
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        // Non-ASCII is written as a decimal reference per UTF-16 unit, just as in
                        // html.
                        message.append("&#").append((int) c).append(';');
                        prev = curr + 1;
                    }
                    break;
            }
        }
        if (message == null)
        {
            return text;
        }

        if (prev < curr)
        {
            message.append(text.substring(prev));
        }

        return message.toString();
    }
    
    /**
     * Take the input and escape JSON characters
     * @param text the input string
     *
     * @return The JSON escaped version of text, wrapped in double quotes, or "" if text is null
     */
    public static String json(String text)
    {
        if (text == null)
        {
            // Null gives "" with no quotes, so a caller splicing this into script gets nothing
            // rather than an empty string literal.
            return "";
        }
        int len = text.length();
        // The capacity excludes the quotes and escapes and is only a starting size.
        StringBuilder buffer = new StringBuilder(len);
        // prev is the previous input character, kept so that "</" can be detected.
        char prev = 0;
        buffer.append('"');
        for (int i = 0; i < len; i++)
        {
            char curr = text.charAt(i);
            switch (curr)
            {
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '"':
                case '\\':
                    buffer.append('\\').append(curr);
                    break;
                case '/':
                    // Writes "</" as "<\/". The value is still the same JSON, but embedded in an
                    // HTML script block it can no longer form a closing tag. A '/' not preceded by
                    // '<' is left alone.
                    if (prev == '<')
                    {
                        buffer.append('\\');
                    }
                    buffer.append(curr);
                    break;
                default:
                    if (curr >= ' ' && curr < 0x80)
                    {
                        buffer.append(curr);
                    }
                    else
                    {
                        String hex = Integer.toHexString(curr);
                        buffer.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
                    }
            }
            prev = curr;
        }
        buffer.append('"');
        return buffer.toString();
    }
    /**
     * Format a date time with the system timezone or the given session timezone.
     * The timezone offset is included in the string only if no timezone
     * is passed in
     * @param d a date
     * @param tz timezone to use to render time, or null for the system timezone
     * @return String representation of the date time
     */
    public static String formatDateTime(Date d, TimeZone tz)
    {
        if (tz == null)
        {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Month names and AM/PM follow the JVM default locale. A null date is not handled
            // here.
            SimpleDateFormat f = new SimpleDateFormat(DATETIME_FORMAT_TZ);
            return f.format(d);
        }
        else
        {
            // With an explicit zone the offset is left out of the output, so the reader has to
            // know which zone applies.
            SimpleDateFormat f = new SimpleDateFormat(DATETIME_FORMAT);
            f.setTimeZone(tz);
            return f.format(d);
        }
    }
    
    
    
    /**
     * Takes a string, makes sure it is of a given length and HTML escapes it.
     * Truncates trailing characters with "..." as needed.
     *
     * @param p text to transform
     * @param maxsize maximum allowable characters in the text before escaping
     * @return HTML escaped text
     */
    
    public static String sizeHtml(String p, int maxsize)
    {
        // Truncation happens before escaping, so maxsize counts raw characters and the escaped
        // result may be longer.
        return html(sizeText(p, maxsize));
    }

    /**
     * Takes a string and makes sure it is of a given length.
     * Truncates trailing characters with "..." as needed.
     *
     * @param text text to be transformed
     * @param maxsize maximum allowable characters in text
     * @return the text, truncated if needed
     */
    public static String sizeText(String text, int maxsize)
    {
        String result = null;
        if (text == null)
        {
            throw new IllegalArgumentException("text cannot be null");
        }
        // Null text and maxsize below 2 are rejected rather than silently returning something.
        if (maxsize < 2)
        {
            throw new IllegalArgumentException("maxsize must be greater than 1");
        }
        
        result = text;

        // Text of exactly maxsize characters is returned unchanged. Longer text keeps maxsize - 3
        // characters and then "...", so the result is exactly maxsize long. For example,
        // "abcdefgh" with 6 gives "abc...".
        if (result.length() > maxsize)
        {
            result = result.substring(0, maxsize - 3) + "...";
        }
        return result;
    }
    /**
     * These flags hold the state of biuMarkup. Each style flag means a tag is currently open, and
     * Escape means the previous character was a backslash.
     */
    private enum BIU
    {
        Bold, Italic, Underline, Escape
    }

    /**
     * Handle BIU markup as follows:
     * bold: *text*
     * italic:/text/
     * underline:_text_
     * escaping is done with "\"
     * @param text text to be transformed
     * @return HTML with BIU markup applied
     */
    public static String biuMarkup(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder message = null;

        int len = text.length();
        int prev = 0, curr = 0;
        EnumSet<BIU> biu = EnumSet.noneOf(BIU.class);
        for (; curr < len; curr++)
        {
            char c = text.charAt(curr);
            switch (c)
            {
                case '\\':
                    // A backslash after a backslash stays in the pending run, so "\\" yields one
                    // literal backslash.
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    else
                    {
                        // The backslash itself is dropped by moving prev past it. A trailing
                        // backslash at the end of the text is simply lost.
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        biu.add(BIU.Escape);
                        prev = curr + 1;
                    }
                    break;
                case '/':
                    // An escaped marker stays in the pending run and is copied literally. For
                    // example, "\*" gives "*".
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    else
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        // Whether this emits "<i>" or "</i>" depends on whether italic is
                        // currently open, not on where the slash sits.
                        if (biu.contains(BIU.Italic))
                        {
                            message.append("</i>");
                            biu.remove(BIU.Italic);
                        }
                        else
                        {
                            message.append("<i>");
                            biu.add(BIU.Italic);
                        }
                        prev = curr + 1;
                    }
                    break;
                case '*':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    else
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        if (biu.contains(BIU.Bold))
                        {
                            message.append("</b>");
                            biu.remove(BIU.Bold);
                        }
                        else
                        {
                            message.append("<b>");
                            biu.add(BIU.Bold);
                        }
                        prev = curr + 1;
                    }
                    break;
                case '_':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    else
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        if (biu.contains(BIU.Underline))
                        {
                            message.append("</u>");
                            biu.remove(BIU.Underline);
                        }
                        else
                        {
                            message.append("<u>");
                            biu.add(BIU.Underline);
                        }
                        prev = curr + 1;
                    }
                    break;
                case '"':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 5);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&quot;");
                        prev = curr + 1;
                    }
                    break;
                case '&':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 4);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&amp;");
                        prev = curr + 1;
                    }
                    break;
                case '<':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 3);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&lt;");
                        prev = curr + 1;
                    }
                    break;
                case '>':
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 3);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&gt;");
                        prev = curr + 1;
                    }
                    break;
                default:
                    // An escape before an ordinary character just clears the flag, so "\a" outputs
                    // "a".
                    if (biu.contains(BIU.Escape))
                    {
                        biu.remove(BIU.Escape);
                    }
                    if (c >= 0x80)
                    {
                        if (message == null)
                        {
                            message = new StringBuilder(len + 8);
                        }
                        if (prev < curr)
                        {
                            message.append(text.substring(prev, curr));
                        }
                        message.append("&#").append((int) c).append(';');
                        prev = curr + 1;
                    }
                    break;
            }
        }

        if (message == null)
        {
            return text;
        }
        if (prev < curr)
        {
            message.append(text.substring(prev));
        }
        return message.toString();
    }
}
