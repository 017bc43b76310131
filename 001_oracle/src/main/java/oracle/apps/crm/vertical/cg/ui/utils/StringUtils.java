/*
 * Adds null-tolerant string checks to StringUtil: stripping non-digits, testing emptiness with and
 * without trimming, and an equality test that treats two blank strings as equal.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.apps.crm.mobile.ui.bean.StringUtil;

public class StringUtils extends StringUtil {
    public StringUtils() {
        super();
    }
    
    public static String removeNonNumericChars(String input) {
        if (input == null) {
            return input;
        }
        // Keeps only ASCII digits, for example "A-12 b3" gives "123".
        return input.replaceAll("[^0-9]", "");
    }
    
    public static boolean isEmpty(String in) {
            if (in != null && in.length() >=1)
                    return false;
            return true;
        }

        /**
         * Because of the trim, "  " counts as empty here but not for isEmpty.
         */
        public static boolean isEmptyTrim(String in) {
            return in == null || in.trim().length() == 0;
        }

        /**
         * null and "  " are equal. null against "a" throws inside equals, and the catch turns that
         * into false. "a" against null is also false.
         */
        public static boolean isEqual(String str1, String str2) {
            try {
                if(isEmptyTrim(str1) && isEmptyTrim(str2))
                        return true;
            return str1.equals(str2);
            }
            catch (Exception e) {
                return false;
            }
        }
    
}
