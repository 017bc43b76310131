/*
 * Unchecked exception carrying only a message about misuse of a writer.
 */
package com.oracle.determinations.util.xml;

/**
 * Thrown when an XML writer is used out of order (e.g. an attribute after the element content started).
 */
public class XMLWriterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XMLWriterException(String message) {
        super(message);
    }
}
