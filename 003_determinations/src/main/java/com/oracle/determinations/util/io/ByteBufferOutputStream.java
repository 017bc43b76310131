package com.oracle.determinations.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * An extension of ByteArrayOutputStream that adds support for manipulating its contents as a ByteBuffer.
 * 
 */
public class ByteBufferOutputStream extends ByteArrayOutputStream {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    protected final int initSize;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Creates a new ByteBufferOutputStream with a buffer capacity of 32 bytes.
     */
    public ByteBufferOutputStream() {
        // The no-arg super constructor already allocates 32 bytes, so initSize is kept equal to it
        // for toByteBuffer() to reallocate the same size.
        this.initSize = 32;
    }

    /**
     * Creates a new ByteBufferOutputStream, with a buffer capacity of the specified size, in bytes.
     * 
     * @param size
     *            the initial size
     */
    public ByteBufferOutputStream(int size) {
        super(size);
        this.initSize = size;
    }

    // =================================================================================================================
    // Public Methods
    // =================================================================================================================

    /**
     * Appends the buffer contents to the specified wide-character sequence.
     */
    @SuppressWarnings("resource")
    public void copyTo(Appendable target, Charset encoding) throws IOException {
        ByteBuffer bb;
        synchronized (this) {
            // Only the wrap is done under the lock; the decode runs outside it and reads the
            // shared array, so writes made meanwhile can change what is decoded.
            bb = ByteBuffer.wrap(buf, 0, count);
        }
        target.append(encoding.decode(bb));
    }

    /**
     * Converts the buffer's contents into a string, decoding bytes using the specified charset.
     * 
     * @param charset
     *            the charset to use in decoding the bytes
     * @return String decoded from the buffer's contents
     */
    public synchronized String toString(Charset charset) {
        return new String(buf, 0, count, charset);
    }

    /**
     * Copies this buffer's contents into the specified ByteBuffer.
     * 
     * @param target
     *            the ByteBuffer to copy into
     */
    public synchronized void copyTo(ByteBuffer target) throws BufferOverflowException {
        target.put(buf, 0, count);
    }

    /**
     * Returns a ByteBuffer wrapping this buffer's contents, and resets this buffer.
     * 
     * @return a ByteBuffer wrapping this buffer's contents
     */
    public synchronized ByteBuffer toByteBuffer() {
        // The result wraps the old array without copying it, so the buffer is replaced before
        // further writes can change the returned contents.
        ByteBuffer result = ByteBuffer.wrap(buf, 0, count);
        buf = new byte[initSize];
        // After this, size() is 0 and the stream starts empty with a fresh array of initSize
        // bytes.
        count = 0;
        return result;
    }
}
