/*
 * Exposes a ByteBuffer's bytes as an InputStream that reads from position zero up to the buffer's
 * limit. Each read or skip advances the buffer's own position, which all methods share. Mark and
 * reset delegate to the buffer's mark.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * InputStream backed by a ByteBuffer.
 * 
 */
public class ByteBufferInputStream extends InputStream {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    protected final ByteBuffer buf;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Creates a new ByteBufferInputStream.
     * 
     * @param buf
     *            the ByteBuffer
     */
    public ByteBufferInputStream(ByteBuffer buf) {
        // Rewinding resets the position to zero and discards any earlier mark, so reading starts
        // at the buffer's first byte while the limit stays as it was.
        this.buf = Objects.requireNonNull(buf, "Buffer must be non-null");
        buf.rewind();
    }

    // =================================================================================================================
    // Public Methods
    // =================================================================================================================

    @Override
    public synchronized int read() {
        // Masking turns the signed byte into 0..255, so a stored byte of -1 is returned as 255 and
        // is not mistaken for end of stream.
        return buf.hasRemaining() ? buf.get() & 0xFF : -1;
    }

    @Override
    public synchronized int read(byte[] b, final int off, int len) {
        Objects.requireNonNull(b);
        // Writing the check as b.length - off avoids the int overflow that off + len could cause.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (!buf.hasRemaining()) {
            return -1;
        } else {
            int avail = buf.remaining();
            // The request is clipped to what remains: with 10 bytes left and len 64, 10 bytes are
            // copied and 10 is returned.
            if (len > avail) {
                len = avail;
            }
            if (len <= 0) {
                return 0;
            }
            buf.get(b, off, len);
            return len;
        }
    }

    @Override
    public synchronized long skip(long n) {
        // k becomes min(n, remaining), and a negative n gives 0. With n = 5 and 3 bytes remaining,
        // 3 are skipped, so the int cast cannot overflow.
        long k = buf.remaining();
        if (n < k) {
            k = n < 0 ? 0 : n;
        }

        buf.position((int) (buf.position() + k));
        return k;
    }

    @Override
    public synchronized int available() {
        return buf.remaining();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Marks the current position in the buffer.
     */
    @Override
    public void mark(int readAheadLimit) {
        // readAheadLimit is ignored.
        buf.mark();
    }

    /**
     * Repositions this buffer (see {@link ByteBuffer#reset()}).
     */
    @Override
    public synchronized void reset() {
        // With no mark set, including right after construction, ByteBuffer.reset throws
        // InvalidMarkException.
        buf.reset();
    }

    /**
     * Nothing is released, so the stream stays readable after close.
     */
    @Override
    public void close() {
    }
}
