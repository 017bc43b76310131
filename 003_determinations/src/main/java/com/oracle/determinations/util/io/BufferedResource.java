/*
 * Holds a named in-memory resource: its bytes, a MIME type derived from the file name, and an
 * optional modification time. Content is handed out only as read-only views, or as a stream over
 * such a view, so readers never move the stored buffer's position. A 64-bit FNV-1a hash of the
 * content is computed on the first request and cached under the object's lock.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class BufferedResource {

    private final ByteBuffer contents;
    private final String fileName;
    private final String mimeType;
    private final long lastModified;

    private boolean hasContentsHashValue;
    private long contentsHashValue;

    private static final long FNV_64BIT_OFFSETBASIS = 0xcbf29ce484222325L;
    private static final long FNV_64BIT_PRIME = 0x00000100000001b3L;

    public BufferedResource(byte[] contents, String fileName) {
        this.contents = ByteBuffer.wrap(contents);
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        // -1 marks an unknown modification time, which getModificationTime reports as is.
        this.lastModified = -1L;
    }

    public BufferedResource(ByteBuffer contents, String fileName) {
        // duplicate gives this object its own position and limit but shares the bytes, so later
        // changes to the caller's buffer contents show through.
        this.contents = contents.duplicate();
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        this.lastModified = -1L;
    }

    public BufferedResource(InputStream contentStr, String fileName) {
        this.contents = StreamUtils.readStreamToBuffer(contentStr);
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        this.lastModified = -1L;
    }

    public BufferedResource(byte[] contents, String fileName, long lastModified) {
        this.contents = ByteBuffer.wrap(contents);
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        this.lastModified = lastModified;
    }

    public BufferedResource(ByteBuffer contents, String fileName, long lastModified) {
        this.contents = contents.duplicate();
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        this.lastModified = lastModified;
    }

    public BufferedResource(InputStream contentStr, String fileName, long lastModified) {
        this.contents = StreamUtils.readStreamToBuffer(contentStr);
        this.fileName = fileName;
        this.mimeType = MimeTypeMapper.getMIMETypeFromFile(fileName);
        this.lastModified = lastModified;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream getContent() {
        // Each call returns a new view starting at the stored buffer's position, so separately
        // obtained streams read independently.
        return new ByteBufferInputStream(contents.asReadOnlyBuffer());
    }

    public ByteBuffer getContentAsBuffer() {
        return contents.asReadOnlyBuffer();
    }

    public int getContentLength() {
        // The length is the buffer's limit, not the count of bytes remaining after its position.
        return contents.limit();
    }

    /**
     * Reads the buffer from its position to its limit and advances the position. For each byte,
     * the unsigned byte is XORed into the hash, which is then multiplied by the prime, wrapping
     * modulo 2^64. Empty input returns the offset basis.
     */
    public static long computeFNV64_1aHash(ByteBuffer buffer) {
        long hashValue = FNV_64BIT_OFFSETBASIS;
        while (buffer.hasRemaining()) {
            hashValue ^= (buffer.get() & 0xffL);
            hashValue *= FNV_64BIT_PRIME;
        }
        return hashValue;
    }

    public synchronized long getContentHash() {
        // The flag tells "not computed yet" apart from a hash that happens to be zero. The
        // synchronized method lets concurrent first callers see the stored value instead of each
        // storing their own.
        if (!hasContentsHashValue) {
            this.contentsHashValue = computeFNV64_1aHash(getContentAsBuffer());
            this.hasContentsHashValue = true;
        }
        return this.contentsHashValue;
    }

    // Returns the time the resource was last modified, or -1 if not known.
    public long getModificationTime() {
        return lastModified;
    }
}
