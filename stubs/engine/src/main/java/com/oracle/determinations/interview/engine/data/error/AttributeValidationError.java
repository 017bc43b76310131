/*
 * Stand-in for the interview engine host: a value given for an attribute was refused (wrong type, or a
 * mandatory value is missing).
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class AttributeValidationError implements AttributeValueError, CodedMessage
{
    private final String message;
    private final String messageCode;
    private final String attributeId;
    private final InterviewInstanceIdentifier ident;
    private final Object value;

    public AttributeValidationError(String message, String messageCode, String attributeId,
            InterviewInstanceIdentifier ident, Object value)
    {
        this.message = message;
        this.messageCode = messageCode;
        this.attributeId = attributeId;
        this.ident = ident;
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

    public String getAttributeId()
    {
        return attributeId;
    }

    public InterviewInstanceIdentifier getEntityInstanceIdentifier()
    {
        return ident;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isRelated(InterviewControl control)
    {
        return control instanceof InputInterviewControl && control.getContext().equals(ident)
                && ((InputInterviewControl) control).getAttribute().getName().equals(attributeId);
    }
}
