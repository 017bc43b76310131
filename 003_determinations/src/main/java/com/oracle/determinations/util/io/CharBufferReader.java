/*
 * Adapts a CharBuffer to the Reader API through a duplicate that shares the characters but keeps
 * its own position and limit, so reading does not move the caller's buffer.
 */
package com.oracle.determinations.util.io;

import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A Reader over the remaining characters of a {@link CharBuffer}. The buffer given is not moved: the reader
 * works on a duplicate of it.
 */
public class CharBufferReader extends Reader {

    private final CharBuffer buffer;

    public CharBufferReader(CharBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    @Override
    public int read() {
        // A char widens to 0 through 65535, so -1 can only mean the end.
        return buffer.hasRemaining() ? buffer.get() : -1;
    }

    @Override
    public int read(char[] cbuf, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Copies what is left, up to len: with 5 characters remaining and len 8 it returns 5, and
        // the next call returns -1.
        int n = Math.min(len, buffer.remaining());
        buffer.get(cbuf, off, n);
        return n;
    }

    @Override
    public long skip(long n) {
        // A negative count skips nothing, and the rest is capped at what remains; the cast is safe
        // because remaining() is an int.
        int skipped = (int) Math.min(Math.max(n, 0), buffer.remaining());
        buffer.position(buffer.position() + skipped);
        return skipped;
    }

    @Override
    public boolean ready() {
        return true;
    }

    @Override
    public void close() {
    }
}
