package com.oracle.determinations.hub.encoding;

/**
 * An extension of {@link Encoder}. Unlike {@link Encoder#compare} which compares against a
 * plaintext, this interface lets you decode to get the original plaintext string.
 */
public interface DecodingEncoder extends Encoder {
    /**
     * Decrypt an encoded string.
     *
     * @param encoded to be decrypted.
     * @return original String before encryption.
     * @throws HubEncodingException
     */
    String decode(String encoded) throws HubEncodingException, HubIncorrectKeyEncodingException;

    /**
     * Encrypt a char array and return the encrypted bytes.
     *
     * @param plaintext to be encrypted.
     * @return encrypted bytes.
     * @throws HubEncodingException
     */
    byte[] encodeCharsToBytes(char[] plaintext) throws HubEncodingException;

    /**
     * Decrypt encrypted bytes into characters.
     *
     * @param encrypted byte array to be decrypted.
     * @return original plaintext before encryption.
     * @throws HubEncodingException
     */
    char[] decodeCharsFromBytes(byte[] encrypted) throws HubEncodingException, HubIncorrectKeyEncodingException;

    /**
     * Encrypt a plaintext and return encrypted bytes.
     *
     * @param plaintext to be encrypted.
     * @return encrypted bytes.
     * @throws HubEncodingException
     */
    byte[] encodeBytes(byte[] plaintext) throws HubEncodingException;

    /**
     * Decrypt encrypted bytes.
     *
     * @param toDecrypt  encrypted bytes.
     * @return decrypted plaintext.
     * @throws HubEncodingException
     */
    byte[] decodeBytes(byte[] toDecrypt) throws HubEncodingException, HubIncorrectKeyEncodingException;
}
