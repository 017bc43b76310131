/*
 * Builds the customer log line for an error by putting its code and a colon in front of the
 * message, so the appender can split it apart again. The class is static only and holds no state.
 */
package com.oracle.determinations.hub.runtime;

/**
 * Formats messages for the hub's customer-visible log. The "CODE: message" form is the one
 * DataAdapterErrorAppender splits back into its code and text.
 */
public final class LoggingUtil
{
    private LoggingUtil()
    {
    }

    /**
     * Returns "code: message"; with no code, the message alone.
     */
    public static String getLoggableErrorMessage(final String code, final String message)
    {
        // An empty code counts as no code, so the result never starts with a bare colon.
        if (code == null || code.length() == 0)
        {
            return message;
        }
        return code + ": " + message;
    }
}
