/*
 * Decodes configuration secrets with the web application's PBE encoder.
 */
package com.oracle.determinations.hub.encoding;

/**
 * Decodes secrets stored encoded in the configuration of a runtime.
 */
public final class EncoderHelper {

    private EncoderHelper() {
    }

    /**
     * Decodes a secret with the encoder of this web application ({@link EncoderFactory#getDecodingEncoderPBE()}).
     *
     * @return the plain secret, or null for null
     * @throws HubIncorrectKeyEncodingException when the secret was encoded with another key
     */
    public static String getDecoded(String encoded) throws HubEncodingException, HubIncorrectKeyEncodingException {
        // A null value returns before any encoder is built, so nothing is read from the class
        // path.
        if (encoded == null) {
            return null;
        }
        // Every call builds a new encoder, which reads the application key resource again.
        return EncoderFactory.getDecodingEncoderPBE().decode(encoded);
    }
}
