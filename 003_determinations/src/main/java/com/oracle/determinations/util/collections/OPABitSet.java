package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A fixed size set of bits, addressed by integer index. Iterating this set returns the indices of the bits that are set to 1.
 * 
 * <p>
 * This class is not thread safe! Calling methods at the same time from multiple threads will result in undefined behaviour.
 */
public final class OPABitSet implements Iterable<Integer>, Serializable {

	/** The bits stored by this bit set. */
	private final byte[] m_Bits;
	/** The number of bits to be stored. */
	private final int m_Size;
	/** The number of values set to 1. */
	private transient int m_NumSet;

	/** The serial UID of this class for serialization purposes. */
	private static final long serialVersionUID = 7537064051102194805L;

	/**
	 * Calculates the byte offset for the specified index.
	 * 
	 * @param index
	 *            the index
	 * @return the byte offset in the bitset
	 */
	private static int offset(int index) {
		// Index 13 lies in byte 13 >> 3 = 1.
		return index >> 3; // 8 bits in a byte
	}

	/**
	 * Calculates the bitmask for the specified index.
	 * 
	 * @param index
	 *            the index
	 * @return the bitmask for the index
	 */
	private static byte mask(int index) {
		// Index 13 gives bit 13 & 7 = 5, mask 0x20. Bytes are filled from the low bit upward.
		return (byte) (1 << (index & 7)); // 7 = 8 - 1
	}

	/**
	 * Creates a new bit set of the given size. Use when it is known how many elements need to be stored by this set.
	 *
	 * @param size
	 *            the number of values to be stored by this set
	 */
	public OPABitSet(int size) {
		m_Size = size;
		// One extra byte is always allocated, so size 16 gets 3 bytes and size 0 gets 1; fill
		// relies on the last byte being the partial one.
		m_Bits = new byte[(size >> 3) + 1]; // /8 = >>3
		m_NumSet = 0;
	}

	/**
	 * Test whether the value at the supplied index is set.
	 * 
	 * @param index
	 *            the index of the value to test
	 * @return {@code true} if the index is set; {@code false} if it is not set
	 * @throws IndexOutOfBoundsException
	 *             if the index is negative or larger than the size of this bit set
	 */
	public boolean get(int index) {
		if (index >= 0 && index < m_Size) {
			return (m_Bits[offset(index)] & mask(index)) != 0;
		}
		throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
	}

	/**
	 * Set the supplied index value to 1.
	 * 
	 * @param index
	 *            the index of the value to set
	 */
	public void set(int index) {
		if (index >= 0 && index < m_Size) {
			// The bit is tested first so m_NumSet only changes on a real transition; setting an
			// already-set bit leaves the count alone.
			if ((m_Bits[offset(index)] & mask(index)) == 0) {
				m_Bits[offset(index)] |= mask(index);
				m_NumSet++;
			}
		} else {
			throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
		}
	}

	/**
	 * Set the supplied index value to the specified value.
	 * 
	 * @param index
	 *            the index of the value to set
	 * @param value
	 *            the new value for the index. 1 for {@code true}, 0 for {@code false}.
	 */
	public void setValue(int index, boolean value) {
		if (value) {
			set(index);
		} else {
			unset(index);
		}
	}

	/**
	 * Set the supplied index value to 0.
	 * 
	 * @param index
	 *            the index of the value to set
	 */
	public void unset(int index) {
		if (index >= 0 && index < m_Size) {
			// Mirrors set: count drops only when a 1 actually becomes 0.
			if ((m_Bits[offset(index)] & mask(index)) != 0) {
				m_Bits[offset(index)] &= ~mask(index);
				m_NumSet--;
			}
		} else {
			throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
		}
	}

	/**
	 * Clears this bit set, setting all index values to 0.
	 */
	public void clear() {
		// Skipped when the count is already zero, so the count must stay exact for clear to work.
		if (m_NumSet > 0) {
			for (int i = 0; i < m_Bits.length; i++) {
				m_Bits[i] = 0;
			}
			m_NumSet = 0;
		}
	}

	/**
	 * Fills this bit set, setting all index values to 1.
	 */
	public void fill() {

		for (int i = 0; i < m_Bits.length - 1; i++) {
			m_Bits[i] = (byte) 0xFF;
		}

		// Only the low m_Size & 7 bits of the last byte are set, so bits past m_Size stay 0. For
		// size 10, remainder 2 gives mask 0b11; for size 16, remainder 0 leaves the extra byte at
		// 0.
		int remainder = m_Size & 7; // 7 = 8 - 1;
		int bitmask = (1 << remainder) - 1;
		m_Bits[m_Bits.length - 1] = (byte) bitmask;

		m_NumSet = m_Size;
	}

	/**
	 * Indicates if this bit set is emtpy, that is, whether all index values are set to 0.
	 * 
	 * @return {@code true} if the bit set is empty; {@code false} if at least one index value is set to 1
	 */
	public boolean isEmpty() {
		return m_NumSet == 0;
	}

	/**
	 * The number of index values in this bit set.
	 * 
	 * @return the size of this bit set
	 */
	public int size() {
		return m_Size;
	}

	/**
	 * Returns a new iterator over the indices set to 1 in this bit set. The indices are returned in ascending order.
	 * 
	 * <p>
	 * {@code Iterator.remove} can be used to set the value at the returned index to 0.
	 * 
	 */
	@Override
	public BitIterator iterator() {
		return new BitIterator(this);
	}
	
	/**
	 * Returns the number of values set to 1 in this bit set.
	 * 
	 * @return the number of values set to 1 in this bit set
	 */
	public int count() {
		return m_NumSet;
	}

	/**
	 * m_NumSet is transient, so it is rebuilt here by counting the bits after the array is read.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// count the number of set bits
		int index = 0;
		int count = 0;
		while (index < m_Size) {
			// Zero bytes are skipped eight indices at a time. The inner loop may run past m_Size
			// into the last byte, which is harmless only because those bits are kept at 0.
			if (m_Bits[index >> 3] == 0) {
				index += 8; // shift to start of next byte
				continue;
			}
			for (int j = 0; j < 8; j++, index++) {
				if ((m_Bits[offset(index)] & mask(index)) != 0) {
					count++;
				}
			}
		}
		m_NumSet = count;
	}

	/**
	 * The iterator walks the live bit set; bits changed during iteration at or beyond the cursor
	 * are seen.
	 */
	public static final class BitIterator implements Iterator<Integer> {

		private int index = -1;
		private int lastReturned = -1;
		private boolean nextFound;
		private final OPABitSet bitSet;

		// -------------------- Replicate methods from BitSet for efficiency -----------

		/**
		 * Calculates the byte offset for the specified index.
		 * 
		 * @param index
		 *            the index
		 * @return the byte offset in the bitset
		 */
		private static int offset(int index) {
			return index >> 3; // 8 bits in a byte
		}

		/**
		 * Calculates the bitmask for the specified index.
		 * 
		 * @param index
		 *            the index
		 * @return the bitmask for the index
		 */
		private static byte mask(int index) {
			return (byte) (1 << (index & 7)); // 7 = 8 - 1
		}

		// ------------------ End of replicate methods ---------------------------------

		private BitIterator(OPABitSet bitSet) {
			if (bitSet != null) {
				this.bitSet = bitSet;
			} else {
				throw new NullPointerException("bitSet is null");
			}
		}

		@Override
		public boolean hasNext() {
			// hasNext advances the cursor once and caches the result, so repeated hasNext calls do
			// not skip bits.
			if (!nextFound) {
				nextFound = true;
				return getNextIndex();
			} else {
				return index < bitSet.m_Size;
			}
		}

		@Override
		public Integer next() {

			boolean found;
			if (!nextFound) {
				found = getNextIndex();
			} else {
				found = index < bitSet.m_Size;
			}

			if (found) {
				nextFound = false;
			} else {
				throw new NoSuchElementException("Bit set exhausted, size is " + bitSet.m_Size);
			}
			lastReturned = index;
			return index;
		}

		public int nextIndex() {

			boolean found;
			if (!nextFound) {
				found = getNextIndex();
			} else {
				found = index < bitSet.m_Size;
			}

			if (found) {
				nextFound = false;
			} else {
				throw new NoSuchElementException("Bit set exhausted, size is " + bitSet.m_Size);
			}

			lastReturned = index;
			return index;
		}

		@Override
		public void remove() {

			// Before any next call lastReturned is -1, so remove then throws. After a remove, calling it
			// again unsets an already clear bit without error.
			if (lastReturned >= 0 && lastReturned < bitSet.m_Size) {
				bitSet.unset(lastReturned);
			} else {
				throw new IllegalStateException("Iterator is not in a valid location");
			}
		}

		private boolean getNextIndex() {

			// note; index is the current index value.
			index++;

			while (index < bitSet.m_Size) {
				if (bitSet.m_Bits[index >> 3] == 0) { // no bits set in this byte
					// Rounds down to the byte start before adding 8, because index may sit
					// mid-byte after a previous hit.
					index = (index & ~7) + 8; // shift to start of next byte
					continue;
				}

				// there is at least one bit set.
				for (int j = index & 7; j < 8; j++, index++) {
					if ((bitSet.m_Bits[offset(index)] & mask(index)) != 0) { // found a set bit
						return true;
					}
				}
			}

			return false;
		}

	}

}
