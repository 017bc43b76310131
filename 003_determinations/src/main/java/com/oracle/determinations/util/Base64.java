/*
 * All encoding paths end in encode(byte[], int, int, Appendable). It writes four characters for
 * each group of three bytes through appendGroup and pads only the final short group. The
 * ByteBuffer and InputStream variants feed it either all their bytes at once or chunks whose size
 * is a multiple of three, so padding appears only at the very end of the output. decode runs in a
 * single pass over the text, grouping characters in fours and tracking where padding may appear.
 */
package com.oracle.determinations.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Base64 encoding and decoding with the standard alphabet and '=' padding, without line breaks.
 * The decoder ignores white space. Byte buffers are read from their position to their limit and are not
 * moved.
 */
public final class Base64
{
	/**
	 * The index of each character is its 6-bit value.
	 */
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * This is the reverse lookup for ASCII characters: VALUES[c] is the 6-bit value of c, or -1
	 * when c is not in the alphabet.
	 */
	private static final int[] VALUES = new int[128];

	static
	{
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++)
		{
			VALUES[ALPHABET[i]] = i;
		}
	}

	private Base64()
	{
	}

	/**
	 * @return the number of characters needed to encode the given number of bytes
	 */
	public static int charsToEncodeBytes(int byteCount)
	{
		// Every started group of three bytes takes four characters: 0 bytes give 0, 1 to 3 bytes
		// give 4, and 4 bytes give 8.
		return ((byteCount + 2) / 3) * 4;
	}

	public static String encodeToString(byte[] data)
	{
		return new String(encode(data));
	}

	public static String encodeToString(ByteBuffer data)
	{
		return new String(encode(data));
	}

	public static char[] encode(byte[] data)
	{
		return encode(ByteBuffer.wrap(data));
	}

	public static char[] encode(ByteBuffer data)
	{
		// The builder is sized exactly from the number of remaining bytes, so it never grows.
		StringBuilder sb = new StringBuilder(charsToEncodeBytes(data.remaining()));
		try
		{
			encode(data, sb);
		}
		catch (IOException ex)
		{
			// a StringBuilder does not throw
			throw new IllegalStateException(ex);
		}
		char[] result = new char[sb.length()];
		sb.getChars(0, sb.length(), result, 0);
		return result;
	}

	/**
	 * Appends the encoding of all the bytes.
	 *
	 * @return the appendable given
	 */
	public static <A extends Appendable> A encode(byte[] data, A out) throws IOException
	{
		return encode(data, 0, data.length, out);
	}

	/**
	 * Appends the encoding of {@code length} bytes starting at {@code offset}.
	 *
	 * @return the appendable given
	 */
	public static <A extends Appendable> A encode(byte[] data, int offset, int length, A out) throws IOException
	{
		// The range is checked before anything is appended, so a bad range leaves out unchanged.
		if (offset < 0 || length < 0 || offset + length > data.length)
		{
			throw new IndexOutOfBoundsException("offset and length are wrong");
		}
		int end = offset + length;
		int i = offset;
		// This encodes every complete three-byte group.
		for (; i + 3 <= end; i += 3)
		{
			appendGroup(out, data[i] & 0xFF, data[i + 1] & 0xFF, data[i + 2] & 0xFF, 3);
		}
		// A two-byte tail gives three characters and '='; for example 0x4D 0x61 gives "TWE=". A
		// one-byte tail gives two characters and "==".
		if (end - i == 2)
		{
			appendGroup(out, data[i] & 0xFF, data[i + 1] & 0xFF, 0, 2);
		}
		else if (end - i == 1)
		{
			appendGroup(out, data[i] & 0xFF, 0, 0, 1);
		}
		return out;
	}

	/**
	 * Appends the encoding of the remaining bytes of the buffer; the buffer's position is not changed.
	 *
	 * @return the appendable given
	 */
	public static <A extends Appendable> A encode(ByteBuffer data, A out) throws IOException
	{
		// A duplicate has its own position, so reading it leaves the caller's buffer where it was.
		ByteBuffer bb = data.duplicate();
		if (bb.hasArray())
		{
			// For an array-backed buffer, the backing array is encoded in place, starting at its
			// array offset plus position.
			return encode(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining(), out);
		}
		// Buffers of up to 3072 bytes are read in a single chunk. Larger ones use 3072-byte
		// chunks, a multiple of three, so only the last chunk can end in padding.
		byte[] chunk = new byte[Math.min(3 * 1024, Math.max(3, bb.remaining()))];
		while (bb.hasRemaining())
		{
			int n = Math.min(chunk.length, bb.remaining());
			bb.get(chunk, 0, n);
			encode(chunk, 0, n, out);
		}
		return out;
	}

	/**
	 * Appends the encoding of everything read from the stream (the stream is not closed).
	 *
	 * @return the appendable given
	 */
	public static <A extends Appendable> A encode(InputStream in, A out) throws IOException
	{
		// The chunk size is a multiple of three, so a full chunk encodes with no padding.
		byte[] chunk = new byte[3 * 1024];
		int filled = 0;
		int read;
		// Short reads keep filling the same chunk, and it is flushed only when full, so a stream's
		// read sizes never put padding mid-output.
		while ((read = in.read(chunk, filled, chunk.length - filled)) != -1)
		{
			filled += read;
			if (filled == chunk.length)
			{
				encode(chunk, 0, filled, out);
				filled = 0;
			}
		}
		// The remaining bytes are encoded last; when the count is zero nothing is appended.
		encode(chunk, 0, filled, out);
		return out;
	}

	private static void appendGroup(Appendable out, int b0, int b1, int b2, int count) throws IOException
	{
		// The three bytes are packed into 24 bits, and these are split into four 6-bit indexes,
		// most significant first.
		int bits = (b0 << 16) | (b1 << 8) | b2;
		out.append(ALPHABET[(bits >> 18) & 0x3F]);
		out.append(ALPHABET[(bits >> 12) & 0x3F]);
		// count is the number of real bytes; positions beyond them are written as '='.
		out.append(count > 1 ? ALPHABET[(bits >> 6) & 0x3F] : '=');
		out.append(count > 2 ? ALPHABET[bits & 0x3F] : '=');
	}

	/**
	 * Decodes Base64 text; white space is skipped.
	 *
	 * @return the decoded bytes, or null when the text is null
	 * @throws InvalidBase64DataException when the text holds a character outside the alphabet, padding in
	 *         the wrong place, or an incomplete last group
	 */
	public static byte[] decode(CharSequence text) throws InvalidBase64DataException
	{
		if (text == null)
		{
			return null;
		}
		int len = text.length();
		// Four characters decode to at most three bytes, and the extra 3 covers a length that is
		// not a multiple of four. White space only makes the result shorter.
		byte[] out = new byte[(len / 4) * 3 + 3];
		int outCount = 0;
		int bits = 0;
		int groupCount = 0;
		int padding = 0;
		for (int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch))
			{
				continue;
			}
			if (ch == '=')
			{
				// Padding is allowed only as the third or fourth character of a group; for example
				// "T=" is rejected.
				if (groupCount < 2)
				{
					throw new InvalidBase64DataException("Invalid Base64 data - misplaced padding at index " + i);
				}
				padding++;
				groupCount++;
				// The bits are shifted as if a zero value had arrived, so the real bits sit where
				// the full-group code expects them.
				bits <<= 6;
			}
			else
			{
				// Characters above 127 are outside the lookup table and count as invalid.
				int value = ch < 128 ? VALUES[ch] : -1;
				if (value < 0)
				{
					throw new InvalidBase64DataException("Invalid Base64 data - encountered '" + ch + "' which can not be translated");
				}
				// This rejects text such as "TW=E", where a letter follows padding inside the same
				// group.
				if (padding > 0)
				{
					throw new InvalidBase64DataException("Invalid Base64 data - data after padding at index " + i);
				}
				bits = (bits << 6) | value;
				groupCount++;
			}
			if (groupCount == 4)
			{
				out[outCount++] = (byte) (bits >> 16);
				// One '=' keeps two bytes and two keep one: "TWE=" gives 0x4D 0x61.
				if (padding < 2)
				{
					out[outCount++] = (byte) (bits >> 8);
				}
				if (padding < 1)
				{
					out[outCount++] = (byte) bits;
				}
				groupCount = 0;
				bits = 0;
				if (padding > 0)
				{
					// only white space may follow the padding
					padding = 3;
				}
			}
		}
		// Text whose non-white-space length is not a multiple of four, such as "TWE", is rejected.
		// Empty text gives an empty array.
		if (groupCount != 0)
		{
			throw new InvalidBase64DataException("Invalid Base64 data - incomplete last group");
		}
		return java.util.Arrays.copyOf(out, outCount);
	}
}
