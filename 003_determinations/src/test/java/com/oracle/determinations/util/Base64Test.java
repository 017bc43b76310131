/*
 * Checks the Base64 utility against fixed encodings of four, five and six ASCII bytes, which give
 * two, one and no padding characters. The encodings go through its array, ByteBuffer and stream
 * entry points, followed by a decode that tolerates whitespace, a round trip of every byte value
 * and rejection of malformed text.
 */
package com.oracle.determinations.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesWithPaddingAndDecodesIgnoringWhitespace() throws Exception {
        assertEquals("Zm9vYg==", Base64.encodeToString("foob".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Zm9vYmE=", new String(Base64.encode(ByteBuffer.wrap("fooba".getBytes(StandardCharsets.US_ASCII)))));
        assertEquals("Zm9vYmFy", Base64.encode(new ByteArrayInputStream("foobar".getBytes(StandardCharsets.US_ASCII)), new StringBuilder()).toString());
        assertEquals(8, Base64.charsToEncodeBytes(4));
        // The CR, LF and space between the two groups are skipped, so the decode yields the same
        // four bytes as unbroken text would.
        assertArrayEquals("foob".getBytes(StandardCharsets.US_ASCII), Base64.decode("Zm9v\r\n Yg=="));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // 256 bytes leave one byte in the last group, so this round trip covers every byte value
        // and the two-character padding case.
        assertArrayEquals(all, Base64.decode(Base64.encodeToString(all)));
    }

    @Test
    public void rejectsMalformedText() {
        // Three characters are not a whole group, '!' is outside the alphabet, 'Z===' has too much
        // padding and 'Zg==Zg==' has data after padding.
        for (String bad : new String[] { "Zm9", "Zm9v!g==", "Z===", "Zg==Zg==" }) {
            try {
                Base64.decode(bad);
                fail(bad);
            } catch (InvalidBase64DataException expected) {
            }
        }
    }
}
