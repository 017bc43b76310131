package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * Indicates that a specific string message key was requested for a given locale which could not be found.
 */
public class NoSuchMessageError extends WebInterviewException implements WebInterviewError, Serializable
{
    /**
     * Fixed so a serialized instance still reads back after compatible edits to the class.
     */
    private static final long serialVersionUID = -4491733233718595868L;

    private final String msgKey;
    private final String locale;

    /**
     * Constructs an instance representing the given message key and locale.
     * 
     * @param msgKey message key used in failed lookup
     * @param locale internal locale identifier used in failed lookup
     */
    public NoSuchMessageError(String msgKey, String locale)
    {
        // The key and locale are spliced in as given, so a null renders as the text "null" rather
        // than failing.
        super("Could not find message key '" + msgKey + "' for messages in locale '" + locale + "'");
        this.msgKey = msgKey;
        this.locale = locale;
    }

    /**
     * Gets the message key used in the lookup.
     * 
     * @return message key
     */
    public String getMsgKey()
    {
        return msgKey;
    }

    /**
     * Gets the internal locale identifier used in the lookup.
     * 
     * @return locale identifier
     */
    public String getLocale()
    {
        return locale;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // A missing message is not tied to any one control, so this error is never attached to a
        // field on the screen.
        return false;
    }
}
