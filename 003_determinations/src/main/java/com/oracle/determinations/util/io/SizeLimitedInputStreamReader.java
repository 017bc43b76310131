package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.CharBuffer;

/**
 * Specialized implementation of an InputStreamReader that throws an IOException if more than a maximum number of bytes is
 * read.
 */
public class SizeLimitedInputStreamReader extends InputStreamReader {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    /** Number of bytes in a MB. */
    private static final long BYTES_PER_MB = 1024 * 1024;

    /** Maximum number of MB the reader can read. */
    private final int maximumSizeMB;

    /** Maximum number of bytes the reader can read. */
    private final long maximumSizeB;

    /** The total number of bytes that have been read thus far. */
    private long totalBytesRead = 0;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Create a new InputStreamReader that throws an IOException if the total number of bytes read is greater than the
     * specified maximum size.
     * 
     * @param inputStream
     *            an instance of a concrete InputStream subclass
     * @param charsetName
     *            the Name of a supported charset
     * @param maximumSizeMB
     *            the maximum number of MB that can be read by this reader
     */
    public SizeLimitedInputStreamReader(final InputStream inputStream, final String charsetName, final int maximumSizeMB) throws UnsupportedEncodingException {
        super(inputStream, charsetName);
        this.maximumSizeMB = maximumSizeMB;
        // The product is computed in long because BYTES_PER_MB is long, so large MB values do not
        // overflow int.
        this.maximumSizeB = maximumSizeMB * BYTES_PER_MB;
    }

    // =================================================================================================================
    // Private Methods
    // =================================================================================================================

    /**
     * Adds a number of bytes read to the total number of bytes read. Throws an IOException if the maximum total number of
     * bytes allowed has been read.
     * 
     * @param bytesRead
     *            the number of bytes read
     */
    private void addToTotalBytesRead(final long bytesRead) throws IOException {
        // The limit is checked after the read has already happened, so the data that crosses it is
        // read before the exception is thrown.
        this.totalBytesRead += bytesRead;
        if (this.totalBytesRead > this.maximumSizeB) {
            throw new IOException("Maximum size of " + this.maximumSizeMB + "MB has been exceeded");
        }
    }

    // =================================================================================================================
    // Overridden Methods
    // =================================================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        // Each call counts one unit, even the -1 returned at end of stream; the counts are chars,
        // not encoded bytes.
        int i = super.read();
        this.addToTotalBytesRead(1);
        return i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final char[] cbuf, final int offset, final int length) throws IOException {
        int n = super.read(cbuf, offset, length);
        // At end of stream n is -1, which lowers the running total by one.
        this.addToTotalBytesRead(n);
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final char cbuf[]) throws IOException {
        // This counts the chars read, the same as the other read methods.
        int n = super.read(cbuf);
        this.addToTotalBytesRead(n);
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final CharBuffer target) throws IOException {
        int n = super.read(target);
        this.addToTotalBytesRead(n);
        return n;
    }

    /**
     * Resets the total number of bytes read to zero.
     */
    @Override
    public void reset() throws IOException {
        super.reset();
        // The count is reset only if super.reset() succeeds; since mark is not supported, reset
        // will usually throw first.
        this.totalBytesRead = 0;
    }

    /**
     * Mark operations are not supported.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Throws an IOException as mark operations are not supported.
     */
    @Override
    public void mark(final int readAheadLimit) throws IOException {
        throw new IOException("Mark is not supported");
    }

    /**
     * Skips the specified number of bytes.
     */
    @Override
    public long skip(final long n) throws IOException {
        long i = super.skip(n);
        this.addToTotalBytesRead(i);
        return i;
    }
}
