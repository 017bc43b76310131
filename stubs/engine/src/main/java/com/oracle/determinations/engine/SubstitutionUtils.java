// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rules engine's text substitution: "%name%" in a text is replaced with the value
 * of attribute "name" of the instance (or of an instance containing it); "%%" is a literal '%'.
 */
public final class SubstitutionUtils {

    private SubstitutionUtils() {
    }

    /**
     * Splits a text into literal parts (even indexes) and substitution tokens (odd indexes).
     */
    public static String[] getTokens(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                if (!inToken && i + 1 < text.length() && text.charAt(i + 1) == '%') {
                    current.append('%');
                    i++;
                    continue;
                }
                tokens.add(current.toString());
                current.setLength(0);
                inToken = !inToken;
            } else {
                current.append(c);
            }
        }
        if (inToken) {
            // an unclosed token is literal text
            String literal = tokens.remove(tokens.size() - 1) + "%" + current;
            tokens.add(literal);
        } else {
            tokens.add(current.toString());
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    public static String getSubstitutedText(String text, EntityInstance context) {
        return getSubstitutedText(text, context, null);
    }

    public static String getSubstitutedText(String text, EntityInstance context, SubstitutionSanitiser sanitiser) {
        if (text == null) {
            return null;
        }
        String[] tokens = getTokens(text);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            if (i % 2 == 0) {
                sb.append(tokens[i]);
                continue;
            }
            String value = lookup(new AttributeSubstitutionToken(tokens[i]).getName(), context);
            if (value == null) {
                value = "";
            }
            sb.append(sanitiser != null ? sanitiser.sanitise(value) : value);
        }
        return sb.toString();
    }

    private static String lookup(String attrName, EntityInstance context) {
        EntityInstance inst = context;
        while (inst != null) {
            Attribute attr = inst.getEntity().getAttribute(attrName);
            if (attr != null) {
                Object val = attr.getValue(inst);
                return val == null || val == Uncertain.INSTANCE ? null : attr.getFormattedValue(inst);
            }
            inst = inst.getContainingEntityInstance();
        }
        return null;
    }
}
