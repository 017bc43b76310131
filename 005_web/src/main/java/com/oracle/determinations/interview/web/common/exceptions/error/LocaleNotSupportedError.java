/*
 * A 404 response error raised when a policy model does not support the requested locale. It keeps
 * both names and builds a message that quotes each of them.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

public class LocaleNotSupportedError extends HTTPResponseError implements Serializable {
    private static final long serialVersionUID = -9190203232002766948L;

    private final String rulebaseName;
    private final String locale;

    public LocaleNotSupportedError(String rulebaseName, String locale) {
        super("Policy model \"" + rulebaseName + "\" does not support locale: \"" + locale + "\"", 404);
        this.rulebaseName = rulebaseName;
        this.locale = locale;
    }

    /**
     * Returns the rulebaseName passed to the constructor.
     */
    public String getRulebaseIdentifier() {
        return rulebaseName;
    }

    public String getLocale() {
        return locale;
    }
}
