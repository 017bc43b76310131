package oracle.apps.crm.mobile.ui.serviceRequest.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SRMessageUtils {

    public static final int MAX_TEXT_LENGTH = 60;

    private final static String HTML_LINE_REGEX =
        "<\\s*br\\s*>|<\\s*br\\s*/>|<\\s*/div\\s*>|<\\s*/p\\s*>|<\\s*/h[123]\\s*>";
    private final static int MAX_LINES = 2;
    private final static Pattern HTML_LINES_PATTERN =
        Pattern.compile("<\\s*br\\s*>|<\\s*br\\s*/>|<\\s*/div\\s*>|<\\s*/p\\s*>|<\\s*/h[123]\\s*>",
                        Pattern.CASE_INSENSITIVE);

    // Returns the index just before the last of the first maxLines line breaks,
    // or -1 if there are fewer breaks or the last one ends the string.
    private static int getLengthByMaxLines(final String str, final Pattern pattern,
                                           final int maxLines) {

        // Example: with maxLines 2 and "ab<br>cd<br>ef", the second break starts at 8, so the
        // result is 7. When the second break is the very end of the text, the result is -1.
        Matcher matcher = pattern.matcher(str);
        int count = 0;
        int index = 0;
        int ending = 0;
        // The count is checked after find, so one match beyond maxLines may be consumed, but it is
        // not recorded.
        while (matcher.find() && count < maxLines) {
            count++;
            index = matcher.start();
            ending = matcher.end();
        }

        return (count < maxLines || ending == str.length()) ? -1 : index - 1;
    }
    
    /**
     * Returns the character index after which the text should be cut, or -1 when it fits. Tags are
     * skipped and an entity such as &amp; counts as one character. The limit is MAX_TEXT_LENGTH
     * visible characters or MAX_LINES line breaks, whichever comes first.
     */
    public static int lengthExceeded(String content) {

        if (content == null) {
            return -1;
        }
        
        // max size of string.
        int size = MAX_TEXT_LENGTH;

        // iterate over the string, counting chars w/ tags ignored.

        char[] contentArray = content.toCharArray();
        boolean inTag = false;
        boolean inAmp = false;
        int index = 0;
        int retIndex = -1;
        
        int lengthByLines = getLengthByMaxLines(content, HTML_LINES_PATTERN, MAX_LINES);
        // No line limit applies, so the full length cannot win the min below.
        lengthByLines = (lengthByLines < 0) ? content.length() : lengthByLines; 

        for (int i = 0; i < contentArray.length; i++) {

            
            // opening tag, ignore contents
            if (contentArray[i] == '<') {
                inTag = true;
                continue;
            }

            // closing tag, reset flag for next char.
            if (contentArray[i] == '>') {
                inTag = false;
                continue;
            }

            // inside tag, just ignore.
            if (inTag) {
                continue;
            }
            
            if (contentArray[i] == '&') {
                inAmp = true;
                continue;
            }
            // ignore chars within & and ;, they count as one char.
            if (inAmp && contentArray[i] != ';') {
                continue;
            }
            
            // The ';' itself is counted, which makes the whole entity count as one character.
            if (inAmp && contentArray[i] == ';'){
                inAmp = false;
            }

            index++;

            // retIndex is the index of the 61st visible character.
            if (index > size) {
                retIndex = i;
                break;
            }
        }

        // If the character limit is never reached, retIndex stays -1, so only the line limit
        // applies, and the result is -1 when neither limit is reached.
        if (retIndex < 0) {
            return (lengthByLines < content.length()) ? lengthByLines : -1;
        }
        return Math.min(retIndex, lengthByLines);
    }

    /**
     * The index is inclusive: the character at index is kept, then " . . ." is added. Null is
     * returned when no cut is needed or the index lies past the end.
     */
    public static String computeReducedText(String content, int index) {

        if (index < 0 || content == null || content.length() <= index) {
            return null;
        }

        return content.substring(0, index + 1) + " . . .";
    }

    private static final String HTML_DIV_REGEX = "<\\s*div\\s*[^>]*>";
   private final static String HTML_WIDTH_REGEX =
       "\\bwidth:\\s*\\d{3,}px\\s*;";
    private final static String HTML_REPLACED_WIDTH = "width:98%";
    private static final String HTML_ENDTAG = "</";

    // Replaces fixed pixel widths (three or more digits) inside div tags with a relative width.
    public static String replaceDivWidth(String content) {

        // Null content throws here; processRTF checks for null before calling.
        Pattern pattern = Pattern.compile(HTML_DIV_REGEX, Pattern.CASE_INSENSITIVE);
        Pattern pattern2;
        Matcher matcher = pattern.matcher(content);
        Matcher matcher2;
        int count = 0;
        int index = 0;
        int ending = 0;
        int index2 = 0;
        int ending2 = 0;
        StringBuffer result = new StringBuffer();
        String contentResult = null;
        int contentResultIndex = 0;
        boolean done = false;
        while (!done) {
            // Stops once every div tag has been seen, or once the output has already copied up to
            // the end of the text.
            if (matcher.find() && (contentResultIndex < content.length())) {
                count++;
                index = matcher.start();
                ending = matcher.end();

            } else {
                done = true;
                if (contentResultIndex == 0) {
                    // No div tag was rewritten, so the input is returned as it is.
                    contentResult = content;
                } else {
                    result.append(content.substring(contentResultIndex));
                    contentResult = result.toString();
                }
                continue;
            }
            
            pattern2 = Pattern.compile(HTML_WIDTH_REGEX, Pattern.CASE_INSENSITIVE);
            matcher2 = pattern2.matcher(content.substring(index, ending));
            // Only the first matching width in each div tag is replaced. Tags without one are left
            // in place, to be copied later from contentResultIndex.
            if (matcher2.find()) {
                index2 = matcher2.start();
                ending2 = matcher2.end();
                String widthTag = content.substring(index + index2,
                                                    index + ending2);
                result.append(content.substring(contentResultIndex,
                                                index + index2));
                // The matched ';' was consumed as part of the width, so it is added back after
                // the replacement.
                result.append(HTML_REPLACED_WIDTH);
                result.append(';');
                result.append(content.substring(index + ending2, ending));
                contentResultIndex = ending;

            }
        }

        return contentResult;
    }


    public static String processRTF(String content) {

        if (content == null) {
            return null;
        }

        return replaceDivWidth(content);
    }

    private static final String HTML_FONT3_BEGIN = "<font size=\"3\">";
    private static final String HTML_FONT3_END = "</font>";
    public static String processPlainTextField(String content) {

        String result = null;

        if (content == null) {
            return null;
        }

        // Only text with no closing tag is wrapped in a size 3 font. Text that has one, and so
        // looks like HTML, returns null.
        if (!(content.contains(HTML_ENDTAG))) {
             result = HTML_FONT3_BEGIN + content + HTML_FONT3_END;
        } else {
            result = null;
        }

        return result;
    }
}
