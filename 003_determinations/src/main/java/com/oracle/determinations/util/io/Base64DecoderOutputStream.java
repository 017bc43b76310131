/*
 * Decodes Base64 text written to it and forwards each decoded byte to the wrapped stream as soon
 * as all 8 of its bits are available. All writes feed one decoder whose bit accumulator persists
 * across calls, so the input may be split anywhere. Whitespace is skipped and '=' marks the end. A
 * data character after that, or a byte outside the standard alphabet, raises an IOException. close
 * closes the wrapped stream once and resets the decoder.
 */
package com.oracle.determinations.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

public final class Base64DecoderOutputStream extends FilterOutputStream {

    private final ReentrantBase64Decoder decoder = new ReentrantBase64Decoder();
    private boolean closed = false;

    public Base64DecoderOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        decoder.decode(b, this.out);
    }

    @Override
    public void write(byte[] b) throws IOException {
        Objects.requireNonNull(b, "byte array cannot be null");
        ReentrantBase64Decoder decoder = this.decoder;
        for (int i = 0; i < b.length; i++) {
            // Array bytes are signed, so values of 0x80 and above arrive negative and are rejected
            // as invalid.
            decoder.decode(b[i], this.out);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        Objects.requireNonNull(b, "byte array cannot be null");
        if (off >= 0 && off + len <= b.length) {
            ReentrantBase64Decoder decoder = this.decoder;
            for (int i = 0; i < len; i++) {
                decoder.decode(b[off + i], this.out);
            }
        } else {
            throw new IndexOutOfBoundsException("offset and len are wrong");
        }
    }

    @Override
    public void close() throws IOException {
        // The flag makes a second close do nothing. reset clears leftover bits and the finished
        // flag.
        if (!closed) {
            out.close();
            decoder.reset();
            closed = true;
        }
    }

    private static final class ReentrantBase64Decoder {

        /**
         * Indexed by ASCII code. -1 marks characters outside the alphabet, and valid characters
         * hold their 6-bit value from 0 to 63.
         */
        private static byte[] mapCharsTo6Bit = new byte[128];

        static {
            // Builds the standard alphabet order: A–Z are 0 to 25, a–z 26 to 51, digits 52 to 61,
            // then '+' is 62 and '/' is 63.
            char[] map6BitToChars = new char[64];
            {
                int i = 0;
                for (char c = 'A'; c <= 'Z'; c++) {
                    map6BitToChars[i++] = c;
                }
                for (char c = 'a'; c <= 'z'; c++) {
                    map6BitToChars[i++] = c;
                }
                for (char c = '0'; c <= '9'; c++) {
                    map6BitToChars[i++] = c;
                }
                map6BitToChars[i++] = '+';
                map6BitToChars[i++] = '/';
            }
            Arrays.fill(mapCharsTo6Bit, (byte) -1);
            for (int i = 0; i < 64; i++) {
                char charValue = map6BitToChars[i];
                mapCharsTo6Bit[charValue] = (byte) (i);
            }
        }

        /**
         * The pending bits sit in the low bufferBitLength bits of bufferBits. Higher bits are
         * leftovers that the byte cast discards.
         */
        private int bufferBits = 0;
        private int bufferBitLength = 0;
        private boolean finished = false;

        public ReentrantBase64Decoder() {
        }

        public void reset() {
            bufferBits = 0;
            bufferBitLength = 0;
            finished = false;
        }

        public void decode(int charCode, OutputStream os) throws IOException {
            switch ((char) charCode) {
                // Ignore whitespaces - however they are not valid base64!
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    break;

                // Padding adds no bits. After the first '=', further '=' and whitespace are still
                // accepted, but any data character throws.
                case '=':
                    finished = true;
                    break;

                default:
                    if (finished) {
                        throw new IOException("Stream finished");
                    }
                    // Codes above 127, or below 0, cannot index the table and are rejected
                    // directly.
                    if (charCode >= 0 && charCode <= 127) {
                        int code = mapCharsTo6Bit[charCode];
                        if (code == -1) {
                            throw new IOException("Invalid Base64 data - encountered '" + (char) charCode + "' which can not be translated");
                        }
                        // Each character adds 6 bits, and once 8 or more are held the top 8 of
                        // them form the next byte. For "TWE", T=19 gives 6 bits, and W=22 gives 12
                        // and emits 1238>>4 = 77 ('M'). E=4 gives 10 bits and emits the low byte
                        // of 79236>>2, which is 97 ('a'), leaving 2 bits.
                        bufferBits = (bufferBits << 6) | code;
                        bufferBitLength += 6;
                        if (bufferBitLength >= 8) {
                            byte data = (byte) (bufferBits >> (bufferBitLength - 8));
                            bufferBitLength -= 8;
                            os.write(data);
                        }
                    } else {
                        throw new IOException("Invalid Base64 data - encountered '" + (char) charCode + "' which can not be translated");
                    }
            }
        }

        public boolean isFinished() {
            return finished;
        }
    }
}
