/*
 * An exception raised when input text cannot be turned into an attribute value. The message is
 * built from the arguments, and the value, the attribute id and the optional type name are kept
 * for callers to read. The no-arg constructor leaves every field null.
 */
package com.oracle.determinations.interview.web.common.exceptions;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

@SuppressWarnings("serial")
public class InputValueParseException extends WebInterviewException {

    private final String value;
    private final String attributeId;
    private final String attributeType;

    public InputValueParseException() {
        super();
        value = null;
        attributeId = null;
        attributeType = null;
    }

    public InputValueParseException(String value, String attributeId) {
        // For example, value "abc" with attributeId "age" gives the message "Cannot parse value
        // 'abc' for attribute 'age'"; the type stays null.
        super("Cannot parse value '" + value + "' for attribute '" + attributeId + "'");
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = null;
    }

    public InputValueParseException(String value, String attributeId, byte type) {
        // This message names the type rather than the attribute, although the attribute id is
        // still stored and stays available from its getter.
        super("Cannot convert value '" + value + "' to object of type '" + AttributeType.toString(type) + "'");
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = AttributeType.toString(type);
    }

    public String getValue() {
        return value;
    }

    public String getAttributeId() {
        return attributeId;
    }

    public String getAttributeType() {
        return attributeType;
    }
}
