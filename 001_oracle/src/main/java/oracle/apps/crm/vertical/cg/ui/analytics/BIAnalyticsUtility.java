package oracle.apps.crm.vertical.cg.ui.analytics;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BIAnalyticsUtility {
    public BIAnalyticsUtility() {
        super();
    }

    /**
     * Replaces each ${name} whose name is a key in params with its value, inserted literally, e.g.
     * "id=${x}" with x="a$1" gives "id=a$1".
     */
    public static String doPayloadParameterSubstitution(String originalString,
                                                        Map<String, String> params) {
        String str = originalString;
        //Create a StringBuffer instance to use in Matcher to rebuild the string once done
        //and also uses a Pattern object to compile the regex
        StringBuffer strBuffer = new StringBuffer();
        Pattern variablePattern = Pattern.compile("\\$\\{([\\w]+)\\}");
        // Matches ${name} placeholders; unknown names are left untouched.
        Matcher variableMatcher = variablePattern.matcher(str);

        while (variableMatcher.find()) {
            String variableName = variableMatcher.group(1);
            // A null map throws NullPointerException here, but only once a placeholder is found.
            String replacement = params.get(variableName);
            if (replacement != null)
                variableMatcher.appendReplacement(strBuffer, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last match, which includes placeholders that were not
        // replaced.
        variableMatcher.appendTail(strBuffer);
        return strBuffer.toString();
    }
}
