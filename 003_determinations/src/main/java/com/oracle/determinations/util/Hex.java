/*
 * Turns a byte array into lower-case hexadecimal text, two digits per byte, through a fixed table
 * of sixteen digit characters.
 */
package com.oracle.determinations.util;

/**
 * Hexadecimal text for binary values.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * @return the bytes as lower case hexadecimal digits, two for each byte
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF undoes sign extension, so the byte -1 becomes 255 and gives "ff"
            // rather than a negative table index; the high and low four bits then pick the two
            // digits.
            int b = bytes[i] & 0xFF;
            chars[i * 2] = DIGITS[b >>> 4];
            chars[i * 2 + 1] = DIGITS[b & 0x0F];
        }
        return new String(chars);
    }
}
