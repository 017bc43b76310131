/*
 * Stand-in for the W3C sample class com.w3c.encoding.URLUTF8Encoder (no Maven artifact exists).
 * Written from its callers: encode() turns a string into UTF-8 percent-encoded form for URL paths,
 * query parts and form field names; decode() reverses it.
 * Kept as is: A-Z a-z 0-9 - _ . ! ~ * ' ( ); space becomes '+'; every other character is written
 * as %XX for each byte of its UTF-8 form.
 */
package com.w3c.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class URLUTF8Encoder {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private URLUTF8Encoder() {
    }

    /**
     * Encodes a string to its UTF-8 percent-encoded form.
     */
    public static String encode(String s) {
        // Null gives null in this stub, where the W3C class reads the string's length at once and
        // so throws.
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        // A character outside the Basic Multilingual Plane becomes its four-byte UTF-8 form here,
        // while the W3C class encodes each UTF-16 surrogate on its own as three bytes.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            int ch = b & 0xFF;
            if (isUnreserved(ch)) {
                sb.append((char) ch);
            } else if (ch == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX_DIGITS[ch >> 4]).append(HEX_DIGITS[ch & 0x0F]);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes a UTF-8 percent-encoded string; '+' becomes a space. A '%' that is not followed by two hex
     * digits is kept as it stands.
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        StringBuilder sb = new StringBuilder(s.length());
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < len && hexValue(s.charAt(i + 1)) >= 0 && hexValue(s.charAt(i + 2)) >= 0) {
                bytes.write((hexValue(s.charAt(i + 1)) << 4) | hexValue(s.charAt(i + 2)));
                i += 2;
                continue;
            }
            flush(bytes, sb);
            sb.append(ch == '+' ? ' ' : ch);
        }
        flush(bytes, sb);
        return sb.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() > 0) {
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            bytes.reset();
        }
    }

    private static boolean isUnreserved(int ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                || ch == '-' || ch == '_' || ch == '.' || ch == '!' || ch == '~' || ch == '*'
                || ch == '\'' || ch == '(' || ch == ')';
    }

    private static int hexValue(char ch) {
        return Character.digit(ch, 16);
    }
}
