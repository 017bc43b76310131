package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Custom InputStream implementation that reads data from a CharSequence, and encodes it on the fly with a specified encoding
 * (UTF-8 being the default).
 */
public final class CharSequenceInputStream extends InputStream {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    /** Source CharSequence buffer. */
    private final CharBuffer inputBuffer;

    /** Character set encoder. */
    private final CharsetEncoder charsetEncoder;

    /** Target byte buffer. */
    private final ByteBuffer byteBuffer;

    /** Indicates never to refill the byte buffer. */
    private boolean finishedEncoding;

    /** Indicates that writing may stop now. */
    private boolean finishedWriting;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Constructor.
     * 
     * @param inputStream
     *            CharSequence to be converted to byte stream
     */
    public CharSequenceInputStream(final CharSequence inputStream) {
        this.inputBuffer = CharBuffer.wrap(Objects.requireNonNull(inputStream));
        this.charsetEncoder = StandardCharsets.UTF_8.newEncoder();
        this.byteBuffer = ByteBuffer.allocate(1024);

        // A limit of 0 marks the byte buffer as empty, so the first read triggers encoding.
        this.byteBuffer.limit(0);
        this.finishedEncoding = false;
        this.finishedWriting = false;
    }

    /**
     * Constructor.
     * 
     * @param inputStream
     *            CharSequence to be converted to byte stream
     * @param charset
     *            charset to be used for encoding chars
     * @param buffSize
     *            internal buffer size
     */
    public CharSequenceInputStream(final CharSequence inputStream, final Charset charset, final int buffSize) {
        // Smaller buffers are refused, so one encode step always has room for the longest byte
        // sequence of a single character in common charsets.
        if (buffSize < 16) {
            throw new IllegalArgumentException("Buffer size must be >= 16");
        }

        this.inputBuffer = CharBuffer.wrap(Objects.requireNonNull(inputStream));
        this.charsetEncoder = charset.newEncoder();
        this.byteBuffer = ByteBuffer.allocate(buffSize);
        this.byteBuffer.limit(0);
        this.finishedEncoding = false;
        this.finishedWriting = false;
    }

    // =================================================================================================================
    // Private Methods
    // =================================================================================================================

    /**
     * Reads data from the source character buffer. If the byte buffer is empty, encodes data from the source buffer. If the
     * source buffer is empty, sets a flag that writing may stop now.
     */
    private void readBuffer() throws IOException {
        if (this.finishedEncoding) {
            if (!this.byteBuffer.hasRemaining()) {
                this.finishedWriting = true;
            }
        } else if (!this.byteBuffer.hasRemaining()) {
            // Refilling happens only when every encoded byte has been consumed, so clear() drops
            // nothing unread.
            this.byteBuffer.clear();

            // Encode data with charset:
            CoderResult result = charsetEncoder.encode(inputBuffer, byteBuffer, true);
            // Passing true as endOfInput lets the encoder flush at the end of the sequence;
            // underflow means all input was consumed, while overflow means the byte buffer filled
            // and more encoding is needed.
            finishedEncoding = result.isUnderflow();

            // Check for error result:
            if (result.isError()) {
                if (result.isMalformed()) {
                    throw new IOException("Encoding error - malformed character near " + this.inputBuffer.position());
                } else if (result.isUnmappable()) {
                    throw new IOException("Encoding error - unmappable character near " + this.inputBuffer.position());
                } else {
                    throw new IOException("Encoding error near " + this.inputBuffer.position());
                }
            }

            // Flip switches the buffer from being filled to being drained, from 0 up to the bytes
            // just encoded.
            byteBuffer.flip();

            // An empty source encodes to nothing, so the stream ends at once instead of returning
            // 0 bytes.
            if (byteBuffer.remaining() == 0 && finishedEncoding) {
                finishedWriting = true;
            }
        }
    }

    // =================================================================================================================
    // Overriding Methods
    // =================================================================================================================

    /**
     * Reads one byte from the stream and returns it as an unsigned int.
     */
    @Override
    public int read() throws IOException {
        if (!this.byteBuffer.hasRemaining()) {
            readBuffer();

            if (finishedWriting) {
                return -1;
            }
        }

        return byteBuffer.get() & 0xFF;
    }

    /**
     * Reads bytes from the stream into the given byte array.
     */
    @Override
    public int read(final byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        // Reading is refused here if the encoder output and input are both exhausted, returning -1
        // before any copy.
        readBuffer();

        if (finishedWriting) {
            return -1;
        }

        int lTmpLen;
        int lCount = 0;
        do {
            lTmpLen = Math.min(byteBuffer.remaining(), len);
            this.byteBuffer.get(b, off, lTmpLen);
            lCount += lTmpLen;
            off += lTmpLen;
            len -= lTmpLen;
            // readBuffer refills only when the byte buffer is empty, so the loop keeps encoding
            // until len is met or the input runs out.
            readBuffer();
        } while (len > 0 && !finishedWriting);

        return lCount;
    }

    @Override
    public int available() throws IOException {
        // The sum mixes encoded bytes with unencoded chars, so it is an estimate, not an exact
        // byte count.
        return this.finishedWriting ? 0 : this.byteBuffer.remaining() + this.inputBuffer.remaining();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        // Closing only marks the stream as finished, so later reads return -1; the source sequence
        // is untouched.
        this.byteBuffer.limit(0);
        this.finishedEncoding = true;
        this.finishedWriting = true;
    }

    /**
     * Returns the not yet encoded remainder of the input as a String.
     */
    @Override
    public String toString() {
        // This shows the rest of the input that has not been encoded yet, not the encoded bytes.
        return this.inputBuffer.toString();
    }
}
