/*
 * An exception that carries the text value that could not be formatted, and optionally the
 * attribute id and the attribute type name. Each constructor sets all three final fields, and any
 * field it is not given is set to null, so callers must expect null from any getter. When a byte
 * type code is supplied, AttributeType.toString turns it into a name at construction, so only the
 * string form is kept.
 */
package com.oracle.determinations.interview.web.common.exceptions;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

@SuppressWarnings("serial")
public class FormatValueException extends WebInterviewException {

    private final String value;
    private final String attributeId;
    /**
     * Holds the type's name, not its byte code, and is null unless a constructor with a byte
     * parameter was used.
     */
    private final String attributeType;

    public FormatValueException() {
        super();
        value = null;
        attributeId = null;
        attributeType = null;
    }

    public FormatValueException(String message, String value) {
        super(message);
        this.value = value;
        this.attributeId = null;
        this.attributeType = null;
    }

    /**
     * The cause-free overloads form a ladder in which each one adds one more field, and the
     * cause-taking overloads below copy that ladder.
     */
    public FormatValueException(String message, String value, String attributeId) {
        super(message);
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = null;
    }

    /**
     * The byte is converted once, here, so getAttributeType never needs to know the type codes.
     */
    public FormatValueException(String message, String value, String attributeId, byte attributeType) {
        super(message);
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = AttributeType.toString(attributeType);
    }

    /**
     * Passes the cause to the superclass so the original stack trace stays chained, and stores the
     * value as the cause-free form does.
     */
    public FormatValueException(String message, String value, Throwable cause) {
        super(message, cause);
        this.value = value;
        this.attributeId = null;
        this.attributeType = null;
    }

    public FormatValueException(String message, String value, String attributeId, Throwable cause) {
        super(message, cause);
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = null;
    }

    public FormatValueException(String message, String value, String attributeId, byte attributeType, Throwable cause) {
        super(message, cause);
        this.value = value;
        this.attributeId = attributeId;
        this.attributeType = AttributeType.toString(attributeType);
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
