/*
 * Reads primitives and strings from a wrapped InputStream in a compact variable-length format
 * instead of DataInputStream's fixed widths. int, short, char, float, long and double values all
 * go through readLong, where the first byte holds a continuation flag, a sign flag and 6 value
 * bits, and each later byte adds 7 bits. readInt and the narrower reads range-check the long they
 * get. readUTF reads a length in that format followed by modified UTF-8 bytes. Running out of
 * input throws EOFException.
 */
package com.oracle.determinations.util.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class BinaryInputStream implements DataInput {
    private final InputStream input;

    /**
     * Constructs a new binary input stream using the supplied wrapped
     * input stream.
     *
     * @param input input stream to wrap
     */
    public BinaryInputStream(InputStream input) {
        this.input = input;
    }

    @Override
    public void readFully(byte[] buff) throws IOException {
        // A null array throws NullPointerException here.
        readFully(buff, 0, buff.length);
    }

    @Override
    public void readFully(byte[] buff, int off, int len) throws IOException {
        // Loops because one read may return fewer bytes than requested. A zero len reads nothing.
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        InputStream in = this.input;
        for (int n = 0; n < len;) {
            int count = in.read(buff, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    @Override
    public int skipBytes(int n) throws IOException {
        int total = 0;
        int cur;
        InputStream in = this.input;
        // Stops once skip reports no progress, so the result can be less than n at end of stream.
        // A zero or negative n skips nothing.
        while ((total < n) && ((cur = (int) in.skip(n - total)) > 0)) {
            total += cur;
        }
        return total;
    }

    @Override
    public boolean readBoolean() throws IOException {
        int result = input.read();
        if (result < 0) {
            throw new EOFException();
        }
        // Any nonzero byte counts as true.
        return result !=0;
    }

    @Override
    public byte readByte() throws IOException {
        int result = input.read();
        if (result < 0) {
            throw new EOFException();
        }
        return (byte) result;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        int result = input.read();
        if (result < 0) {
            throw new EOFException();
        }
        return result;
    }

    @Override
    public int readInt() throws IOException {
        long intValue = this.readLong();
        // Values that need more than 32 bits are rejected rather than truncated.
        if (intValue < Integer.MIN_VALUE  || intValue > Integer.MAX_VALUE) {
            throw new IOException("integer value in stream is outside of integer range");
        }
        return (int) intValue;
    }

    @Override
    public short readShort() throws IOException {
        // The cast keeps the low 16 bits, so an int outside the short range wraps without an
        // error.
        return (short) readInt();
    }

    @Override
    public char readChar() throws IOException {
        return (char) readInt();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // The result is not limited to 0..65535; any value in the int range is returned unchanged.
        return readInt();
    }

    @Override
    public String readUTF() throws IOException {
        // The length counts bytes. Every character takes at least one byte, so the char array is
        // always large enough.
        int utfLength = readInt();
        char[] charArray = new char[utfLength];
        byte[] byteArray = new byte[utfLength];
        int offset = 0;
        int char1;
        int char2;
        int char3;
        int stringLength = 0;
        readFully(byteArray, 0, utfLength);
        while (offset < utfLength) {
            char1 = byteArray[offset] & 0xff;
            // The top four bits of the lead byte choose the form: 0–7 means one byte, 12–13 two
            // bytes and 14 three bytes. Values 8–11 and 15 are invalid as lead bytes.
            switch (char1 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    offset++;
                    charArray[stringLength++] = (char) char1;
                    break;
                case 12:
                case 13:
                    offset += 2;
                    // offset is advanced first, so going past utfLength means the sequence is cut
                    // off by the end of the data.
                    if (offset > utfLength) {
                        throw new UTFDataFormatException();
                    }
                    char2 = byteArray[offset - 1];
                    if ((char2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }
                    // For example, bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                    charArray[stringLength++] = (char) (((char1 & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                case 14:
                    offset += 3;
                    if (offset > utfLength) {
                        throw new UTFDataFormatException();
                    }
                    char2 = byteArray[offset - 2];
                    char3 = byteArray[offset - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException();
                    }
                    charArray[stringLength++] = (char) (((char1 & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                    break;
                default:
                    throw new UTFDataFormatException();
            }
        }
        return new String(charArray, 0, stringLength);
    }

    @Override
    public long readLong() throws IOException {
        int b = input.read();
        if (b < 0) {
            throw new EOFException();
        }

        // Bit 7 continues the value, and bit 6 marks a negative value stored as its bitwise
        // complement. Bits 0–5 are the lowest value bits. For example, 0x41 alone reads as ~1 =
        // -2, and bytes 0x81 0x01 read as 1 | 1<<6 = 65.
        boolean invert = (b&0x40) != 0;
        long val = (b&0x3F);

        int shift = 6;
        while ((b & 0x80) != 0) {
            b = input.read();
            if (b < 0) {
                throw new EOFException();
            }
            // The first eight bytes fill 6 + 7*7 = 55 bits. The ninth byte adds all 8 of its bits,
            // reaching 63, and the sign flag from the first byte covers the rest of the long
            // range.
            if (shift == 55) {
                // the 9th byte to read contains just the single remaining valid byte to cover
                // the long range. The sign value is encoded in the main first byte
                val |= ((long)b)<<shift;
                break;
            }
            val |= ((long)(b&0x7f))<<shift;
            shift += 7;
        }

        if (invert) {
            val = ~val;
        }

        return val;
    }

    @Override
    public float readFloat() throws IOException {
        // The float's bit pattern goes through the variable-length int form, so the number of
        // bytes depends on the bits, not on the value's size.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        this.input.close();
    }
}
