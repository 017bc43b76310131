/*
 * Hashes text with a named MessageDigest algorithm. encodeToString and encodeToBytes share one
 * digest routine, and compare recomputes the hex form and checks it against the stored one.
 */
package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A one way encoder giving the message digest of the UTF-8 bytes of a text (the same text always gives the
 * same value), written as lower case hexadecimal.
 */
final class MDEncoder implements Encoder {

    private final String algorithm;

    MDEncoder(String algorithm) throws HubEncodingException {
        try {
            // The instance is thrown away; this call only proves at construction that the
            // algorithm exists.
            MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new HubEncodingException("Unknown message digest algorithm: " + algorithm);
        }
        this.algorithm = algorithm;
    }

    @Override
    public String encodeToString(String plaintext) throws HubEncodingException {
        // Gives the digest as hexadecimal text.
        return Hex.bytesToHex(digest(plaintext));
    }

    @Override
    public byte[] encodeToBytes(String plaintext) throws HubEncodingException {
        return digest(plaintext);
    }

    @Override
    public boolean compare(String encoded, String plainTextCompare) throws HubEncodingException {
        // The comparison is exact on the hex text, so a stored value in upper case never matches
        // the text encodeToString produces.
        return MessageDigest.isEqual(encoded.getBytes(StandardCharsets.UTF_8),
                encodeToString(plainTextCompare).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] digest(String plaintext) throws HubEncodingException {
        try {
            // A new MessageDigest is taken on every call, so one MDEncoder can be used from
            // several threads without sharing digest state.
            return MessageDigest.getInstance(algorithm).digest(plaintext.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new HubEncodingException("Unknown message digest algorithm: " + algorithm);
        }
    }
}
