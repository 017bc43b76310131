/*
 * Unchecked exception for schema validation failures; it keeps the underlying cause.
 */
package com.oracle.determinations.util.xml;

/**
 * Thrown when an XML document cannot be validated against its schema.
 */
public class XMLValidationException extends RuntimeException {

    /**
     * Fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;

    public XMLValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLValidationException(Throwable cause) {
        super(cause);
    }
}
