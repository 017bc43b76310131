/*
 * Stand-in for the interview engine host: an error met while seeding data into a session, with its
 * message code, key and value.
 */
package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class SeedDataError implements Error, CodedMessage
{
    private final String message;
    private final String messageCode;
    private final String key;
    private final Object value;

    public SeedDataError(String message, String messageCode, String key, Object value)
    {
        this.message = message;
        this.messageCode = messageCode;
        this.key = key;
        this.value = value;
    }

    public String getMessage()
    {
        return message;
    }

    public String getMessageCode()
    {
        return messageCode;
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
