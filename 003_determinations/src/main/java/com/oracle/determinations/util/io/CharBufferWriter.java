/*
 * Appends characters to a char array and a count: every write path grows the array through
 * ensureCapacity, then copies, then advances count, so count marks the end of the content.
 * toCharBuffer, size and toString expose the content without ending the writer, and because flush
 * and close do nothing, writing may continue afterwards.
 */
package com.oracle.determinations.util.io;

import java.io.Writer;
import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * A Writer that collects characters in a growable buffer whose content can be taken as a {@link CharBuffer}.
 * None of its methods throws an IOException; closing has no effect on the content, and may be repeated.
 */
public class CharBufferWriter extends Writer {

    private char[] buf;
    private int count;

    /**
     * Creates a writer with an initial capacity of 32 characters.
     */
    public CharBufferWriter() {
        this(32);
    }

    /**
     * Creates a writer with the given initial capacity.
     */
    public CharBufferWriter(int initialSize) {
        if (initialSize < 0) {
            throw new IllegalArgumentException("Negative initial size: " + initialSize);
        }
        buf = new char[initialSize];
    }

    private void ensureCapacity(int needed) {
        if (needed > buf.length) {
            // Doubles the capacity, or takes the needed size when doubling is not enough: 32 grows
            // to 64 for 40 characters, and a writer started at 0 grows straight to the size
            // needed.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, needed));
        }
    }

    @Override
    public void write(int c) {
        ensureCapacity(count + 1);
        // The cast keeps only the low 16 bits of the int.
        buf[count++] = (char) c;
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // Checked before anything changes, so a bad range leaves the content as it was.
        if (off < 0 || len < 0 || off + len > cbuf.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + len);
        System.arraycopy(cbuf, off, buf, count, len);
        count += len;
    }

    @Override
    public void write(String str) {
        write(str, 0, str.length());
    }

    @Override
    public void write(String str, int off, int len) {
        ensureCapacity(count + len);
        // Bounds here are left to String.getChars, which throws for a bad range.
        str.getChars(off, off + len, buf, count);
        count += len;
    }

    @Override
    public CharBufferWriter append(CharSequence csq) {
        // String.valueOf turns a null sequence into the text "null".
        String s = String.valueOf(csq);
        write(s, 0, s.length());
        return this;
    }

    @Override
    public CharBufferWriter append(CharSequence csq, int start, int end) {
        return append((csq == null ? "null" : csq).subSequence(start, end));
    }

    @Override
    public CharBufferWriter append(char c) {
        write(c);
        return this;
    }

    /**
     * @return the characters written so far, as a buffer positioned at 0 with its limit at the end
     */
    public CharBuffer toCharBuffer() {
        // The buffer is backed by this writer's array, not a copy, so putting into it changes the
        // writer's content; its capacity may exceed its limit.
        return CharBuffer.wrap(buf, 0, count);
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        return new String(buf, 0, count);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
