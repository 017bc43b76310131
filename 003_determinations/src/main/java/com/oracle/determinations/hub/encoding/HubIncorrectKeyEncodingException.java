/*
 * Checked exception that is separate from HubEncodingException rather than a subclass of it, so a
 * wrong key can be caught on its own, as EncoderHelper.getDecoded declares both.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Thrown when an encoded value was made with another key than the one used to decode it, or when a one way
 * encoded value does not match.
 */
public class HubIncorrectKeyEncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public HubIncorrectKeyEncodingException(String message) {
        super(message);
    }

    public HubIncorrectKeyEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
