/*
 * Checked exception for encoding and decoding failures, with or without a cause.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Thrown when a value cannot be encoded or decoded (missing algorithm, bad key material, data that is not
 * an encoded value).
 */
public class HubEncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public HubEncodingException(String message) {
        super(message);
    }

    public HubEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
