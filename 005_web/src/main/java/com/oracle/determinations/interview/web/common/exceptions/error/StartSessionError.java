package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * Indicates that an interview session could not be created for a rulebase and locale.
 */
public class StartSessionError extends WebInterviewException implements WebInterviewError, Serializable
{
    private static final long serialVersionUID = 633052019835649015L;

    private String rbIdentifier;
    private String locale;

    /**
     * Constructs an instance representing the given rulebase identifier and locale.
     * 
     * @param rbIdentifier rulebase identifier
     * @param locale locale identifier
     * @param reason general reason for session creation failure
     */
    public StartSessionError(String rbIdentifier, String locale, String reason)
    {
        // A null locale is written as "<null>" so the message stays readable; a null reason or
        // identifier still appears as "null".
        super("Can not create session for rulebase '" + rbIdentifier + "' in locale '" + (locale != null ? locale : "<null>") + "': " + reason);
        this.rbIdentifier = rbIdentifier;
        this.locale = locale;
    }

    /**
     * Constructs an instance with only a failure message.
     * 
     * @param msg failure message
     */
    public StartSessionError(String msg)
    {
        // With this constructor the identifier and locale stay null, so both the raw and encoded
        // getters must cope with null.
        super(msg);
    }

    /**
     * Gets the escaped rulebase identifier.
     * 
     * @return encoded rulebase identifier
     */
    public String getRulebaseIdentifier()
    {
        // HTML-encoded because these values come from the request and may be written into an error
        // page; use the raw getters for logging or lookups.
        return EncodingUtils.htmlEncode(rbIdentifier);
    }

    /**
     * Gets the escaped locale identifier.
     * 
     * @return encoded locale identifier
     */
    public String getLocale()
    {
        return EncodingUtils.htmlEncode(locale);
    }

    /**
     * Gets the raw rulebase identifier.
     * 
     * @return rulebase identifier
     */
    public String getRawRulebaseIdentifier()
    {
        return rbIdentifier;
    }

    /**
     * Gets the raw locale identifier.
     * 
     * @return locale identifier
     */
    public String getRawLocale()
    {
        return locale;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // Session start failures concern no control, so this is never related to a field.
        return false;
    }
}
