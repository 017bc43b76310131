package com.oracle.determinations.interview.web.common.util;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Locale;

/**
 * Utility methods for handling appServer internationalisation and localisation.
 * 
 */
public final class LocalisationUtils
{       
    /**
     * Parse a locale string of the format LANG-COUNTRY
     * @param localeString locale string to parse
     * @return a Locale
     */
    public static Locale parseLocaleString(String localeString)
    {
        // Only a hyphen separates the parts, so "en-GB" parses while "en_GB" has one part and is
        // rejected.
        String[] bits = StringUtils.split(localeString, "-");

        // Language-only strings such as "en" and three-part strings such as "en-GB-x" are both
        // rejected.
        if (bits.length != 2)
        {
            throw new IllegalArgumentException("Invalid locale string '" + localeString
                    + "'. Expected locale string in the format <language>_<country>");
        }

        return new Locale(bits[0], bits[1]);
    }
}
