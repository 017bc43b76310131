/*
 * Adapts any Appendable, by default a new StringBuilder, to the Writer API, with no buffering or
 * synchronization of its own. Each write or append checks that the writer is still open and
 * forwards the characters straight to the Appendable. toString and getBuffer expose the
 * accumulated target. close drops the reference, after which writes throw IOException and toString
 * throws NullPointerException.
 */
package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.Objects;

/**
 * Simple unsynchronized Writer that uses an internal or external
 * {@link Appendable}.
 *
 */
public final class AppendableWriter extends Writer {

    /**
     * This is null exactly when the writer has been closed, and every write path tests for it.
     */
    private Appendable buf;

    /**
     * Constructs a writer with an internal default size buffer.
     */
    public AppendableWriter() {
        this.buf = new StringBuilder();
        // Points Writer's inherited lock at the target, so any locking in Writer's default methods
        // uses the Appendable.
        this.lock = buf;
    }

    /**
     * Constructs a writer with an internal buffer of the specified size.
     *
     * @param initialSize how many characters the buffer should initially hold.
     */
    public AppendableWriter(int initialSize) {
        // Checked here so a negative size gives a clear IllegalArgumentException before the
        // StringBuilder is created.
        if (initialSize < 0) {
            throw new IllegalArgumentException("Negative buffer size");
        }
        this.buf = new StringBuilder(initialSize);
        this.lock = buf;
    }

    /**
     * Constructs a writer with an external Appendable.
     *
     * @param buf external appendable to use for this writer
     */
    public AppendableWriter(Appendable buf) {
        this.buf = Objects.requireNonNull(buf, "Buffer must not be null");
        this.lock = buf;
    }

    private void assertOpen() throws IOException {
        if (buf == null) {
            throw new IOException("Writer is closed.");
        }
    }

    @Override
    public void write(int c) throws IOException {
        if (buf == null) {
            throw new IOException("Writer is closed.");
        }
        buf.append((char)c);
    }

    public void write(char[] cbuf) throws IOException {
        assertOpen();
        // Wrapping as a CharBuffer passes the chars as a CharSequence without first building a
        // String.
        CharBuffer cb = CharBuffer.wrap(cbuf);
        buf.append(cb);
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        // Bounds are checked before the open check, so bad indices throw IndexOutOfBoundsException
        // even on a closed writer. The (off + len) < 0 test catches int overflow, and a zero
        // length returns without touching the target.
        if (off < 0 || off > cbuf.length || len < 0 ||
                (off + len) > cbuf.length || (off + len) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        assertOpen();
        CharBuffer cb = CharBuffer.wrap(cbuf, off, len);
        buf.append(cb);
    }

    public void write(String str) throws IOException {
        assertOpen();
        buf.append(str);
    }

    public void write(String str, int off, int len) throws IOException {
        assertOpen();
        // substring performs the bounds check and throws StringIndexOutOfBoundsException for a bad
        // off or len.
        buf.append(str.substring(off, off + len));
    }

    @Override
    public AppendableWriter append(CharSequence csq) throws IOException {
        assertOpen();
        // As in Writer.append, a null is written as the four characters "null".
        if (csq == null) {
            buf.append("null");
        } else {
            buf.append(csq);
        }
        return this;
    }

    @Override
    public AppendableWriter append(CharSequence csq, int start, int end) throws IOException {
        assertOpen();
        // With a null argument, start and end index into "null", so append(null, 1, 3) writes
        // "ul".
        CharSequence cs = (csq == null ? "null" : csq);
        buf.append(cs.subSequence(start, end));
        return this;
    }

    @Override
    public AppendableWriter append(char c) throws IOException {
        if (buf == null) {
            throw new IOException("Writer is closed.");
        }
        buf.append(c);
        return this;
    }

    public String toString() {
        return buf.toString();
    }

    public Appendable getBuffer() {
        return buf;
    }

    /**
     * There is nothing to flush, because characters reach the Appendable as soon as they are
     * written.
     */
    public void flush() {

    }

    public void close() {
        // An external Appendable is only released, not closed, and closing twice has no further
        // effect.
        buf = null;
        lock = null;
    }
}
