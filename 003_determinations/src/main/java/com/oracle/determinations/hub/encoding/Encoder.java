package com.oracle.determinations.hub.encoding;

/**
 * An encoder class transforms an input into an encrypted/encoded output (String or byte array). An encoded value can
 * be compared with a plaintext string via {@link #compare}.
 */
public interface Encoder {
    /**
     * Encrypt plaintext. This method may rely upon an implementation salting the encryption or using other methods to
     * ensure encrypted text for a given plaintext differs on each call.
     *
     * @param plaintext to be encrypted.
     * @return String of encrypted and Base64 encoded text.
     * @throws HubEncodingException
     */
    String encodeToString(String plaintext) throws HubEncodingException;

    /**
     * Encrypt plaintext. This method may rely upon an implementation salting the encryption or using other methods to
     * ensure encrypted text for a given plaintext differs on each call.
     *
     * @param plaintext to be encrypted.
     * @return the encrypted text.
     * @throws HubEncodingException
     */
    byte[] encodeToBytes(String plaintext) throws HubEncodingException;

    /**
     * Check that an encoded string decoded is equal to a plaintext base string.
     *
     * @param encoded          String to be decoded via the encryption mechanism (decode expects any salt to be included
     *                         in the string).
     * @param plainTextCompare plaintext String to compare against.
     * @return true if decoded base string equals the passed plaintext otherwise return false.
     * @throws HubIncorrectKeyEncodingException the string is not encoded with the given key (in the case of two way
     *                                          encoding) or the content is not the same as the compared one (in the
     *                                          case of a "one way" encoding)
     * @throws HubEncodingException
     */
    boolean compare(String encoded, String plainTextCompare) throws HubEncodingException, HubIncorrectKeyEncodingException;
}
