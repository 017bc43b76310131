// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

/**
 * Stand-in for a parsed substitution token: "name" or "name:format"; the attribute name comes
 * before the first colon.
 */
public class AttributeSubstitutionToken {
    private final String name;
    private final String format;

    public AttributeSubstitutionToken(String token) {
        int colon = token.indexOf(':');
        this.name = colon < 0 ? token : token.substring(0, colon);
        this.format = colon < 0 ? null : token.substring(colon + 1);
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }
}
