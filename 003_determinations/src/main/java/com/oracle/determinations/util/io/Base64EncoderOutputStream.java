/*
 * Encodes the bytes written to it as Base64 text on the wrapped stream, with four characters for
 * every complete group of three input bytes. Up to two leftover bytes wait in a small buffer
 * between calls. finish, which close also calls, writes them with '=' padding. flush does not
 * touch the buffered bytes, so a partial group reaches the output only through finish or close.
 */
package com.oracle.determinations.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64EncoderOutputStream extends FilterOutputStream {

    private final ReentrantBase64Encoder encoder = new ReentrantBase64Encoder();
    /**
     * Holds the bytes of an incomplete group; count says how many, from 0 to 2 between calls.
     */
    private final byte[] m_Buff3 = new byte[3];

    private int count = 0;
    private boolean closed = false;

    public Base64EncoderOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // A group is encoded as soon as its third byte arrives.
        m_Buff3[count++] = (byte)b;
        if(count == 3) {
            encoder.write3(m_Buff3, 0, 3, this.out);
            count = 0;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int remaining = len;
        ReentrantBase64Encoder encoder = this.encoder;
        // First completes a pending partial group from the new data when there is enough;
        // otherwise the new bytes are just appended below. For example, with count 2 and len 5,
        // one byte completes the group, one full group of 3 is encoded, and the last byte is
        // buffered, leaving count 1.
        if(count > 0 && (remaining + count) >= 3) {
            while(count < 3) {
                m_Buff3[count++] = b[off++];
                remaining--;
            }
            encoder.write3(m_Buff3, 0, 3, this.out);
            count = 0;
        }

        for(; remaining >= 3; remaining -= 3) {
            encoder.write3(b, off, 3, this.out);
            off += 3;
        }

        //Buffer the remaining data
        if (remaining > 0) {
            // The top-up branch was skipped whenever count is still nonzero here, so the existing
            // bytes plus these stay under 3. For example, count 1 and len 1 gives count 2.
            System.arraycopy(b, off, m_Buff3, count, remaining);
        }
        count += remaining;
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    public void finish() throws IOException {
        // Does nothing after close or when no bytes are pending.
        if(!closed && count > 0) {
            encoder.finish(m_Buff3, 0, count, this.out);
            count = 0;
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            finish();
            closed = true;
            out.close();
        }
    }

    private static final class ReentrantBase64Encoder {

        /**
         * Maps each index from 0 to 63 to the standard alphabet: A–Z, a–z, 0–9, '+' and '/'.
         */
        private static byte[] map6BitToChars = new byte[64];

        static {
            int i = 0;
            for (char c = 'A'; c <= 'Z'; c++) {
                map6BitToChars[i++] = (byte) c;
            }
            for (char c = 'a'; c <= 'z'; c++) {
                map6BitToChars[i++] = (byte) c;
            }
            for (char c = '0'; c <= '9'; c++) {
                map6BitToChars[i++] = (byte) c;
            }
            map6BitToChars[i++] = '+';
            map6BitToChars[i++] = '/';
        }

        // stores the chars for every 6 bits that can be emitted as soon as we have 3 bytes of input bytes
        private byte[] encodedData = new byte[4];

        // set once finish has been called; finish may only be called once
        private boolean finished = false;

        public ReentrantBase64Encoder() {
        }

        public void reset() {
            finished = false;
        }

        public void write3(byte[] dataBuff, int start, int len, OutputStream os) throws IOException {
            // Callers must supply exactly three readable bytes starting at start.
            if (len != 3 || dataBuff.length < (start + 3) || start < 0) {
                throw new IOException("Buffer out of range");
            }

            if (finished) {
                throw new IOException("Stream finished");
            }

            int outPos = 0;
            // The 24 bits of the group are cut into four 6-bit indices, and the masks remove sign
            // bits carried in from negative bytes. For example, bytes 'M','a','n' (77, 97, 110)
            // give indices 19, 22, 5 and 46, which is "TWFu".
            encodedData[outPos++] = map6BitToChars[(dataBuff[start] >> 2) & 0x3f];
            encodedData[outPos++] = map6BitToChars[((dataBuff[start] << 4) & 0x30) | ((dataBuff[start + 1] >> 4) & 0x0f)];
            encodedData[outPos++] = map6BitToChars[((dataBuff[start + 1] << 2) & 0x3c) | ((dataBuff[start + 2] >> 6) & 0x03)];
            encodedData[outPos++] = map6BitToChars[(dataBuff[start + 2]) & 0x3f];
            os.write(encodedData, 0, outPos);
        }

        public void finish(byte[] dataBuff, int start, int len, OutputStream os) throws IOException {

            if (len >= 3 || len < 0 || dataBuff.length < (start + len) || start < 0) {
                throw new IOException("Buffer out of range");
            }

            if (finished) {
                throw new IOException("Stream finished");
            }

            // One leftover byte yields two characters plus "==", and two leftover bytes yield
            // three characters plus "=". For example, "M" alone encodes as "TQ==".
            if (len > 0) {
                int outPos = 0;
                encodedData[outPos++] = map6BitToChars[(dataBuff[start] >> 2) & 0x3f];
                if (len == 1) {
                    encodedData[outPos++] = map6BitToChars[(dataBuff[start] << 4) & 0x30];
                    encodedData[outPos++] = '=';
                } else {
                    // len == 2
                    encodedData[outPos++] = map6BitToChars[((dataBuff[start] << 4) & 0x30) | ((dataBuff[start + 1] >> 4) & 0x0f)];
                    encodedData[outPos++] = map6BitToChars[((dataBuff[start + 1] << 2) & 0x3c)];
                }
                encodedData[outPos++] = '=';
                os.write(encodedData, 0, outPos);
            }
            // This is set even when len is 0, and afterwards any write3 or finish throws.
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

    }
}
