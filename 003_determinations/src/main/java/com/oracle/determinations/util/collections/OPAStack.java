package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple, dynamic stack (last in, first out). {@code OPAStack} provides a {@code push} method to add an item to the stack, a {@code pop} method to
 * remove the top item from the stack and a {@code peek} method to read the top item without removing it. Iterating the stack returns the items from
 * top to bottom.
 * 
 * <p>
 * If the initial capacity of this stack needs to be set, then use the appropriate constructor to make the stack.
 * 
 * <p>
 * This class is not thread safe. Calling methods at the same time from multiple threads will result in undefined behaviour. 
 *
 * @param <T>
 *            the type of the objects stored by this stack
 */
public final class OPAStack<T> implements Iterable<T>, Serializable {

	/** The array of items stored by this stack. */
	private Object[] m_Items;
	/** The number of items stored by this stack. */
	private int m_Size;

	/** The serial UID of this class for serialization purposes. */
	private static final long serialVersionUID = -9195432978509811339L;

	/** The default capacity of a stack. */
	private static final int INITIAL_CAPACITY = 10;

	/**
	 * Creates a new stack, using the {@code INITIAL_CAPACITY} constant to determine the initial capacity of the stack. After the capacity
	 * has been reached the array will grow in size as necessary.
	 * 
	 */
	public OPAStack() {
		m_Items = new Object[INITIAL_CAPACITY];
		m_Size = 0;
	}

	/**
	 * Creates a new stack with the specified initial capacity. After the capacity has been reached the array will grow in size as necessary.
	 * 
	 * @param initCapacity
	 *            the initial capacity of this stack
	 * @throws IllegalArgumentException
	 *             if {@code initCapacity} is negative
	 */
	public OPAStack(int initCapacity) {
		// A capacity of 0 is allowed; the first push grows it to 1.
		if (initCapacity >= 0) {
			m_Items = new Object[initCapacity];
			m_Size = 0;
		} else {
			throw new IllegalArgumentException(
					"Initial capacity of a stack cannot be negative");
		}
	}

	/**
	 * Removes all of the elements from this stack. The stack will be empty after this call returns.
	 */
	public void clear() {
		if (m_Size > 0) {
			Arrays.fill(m_Items, null); // help GC
			m_Size = 0;
		}
	}

	/**
	 * Returns {@code true} if the stack contains the specified element.
	 *
	 * @param o
	 *            element whose presence is to be tested
	 * @return {@code true} if the stack contains the specified element
	 */
	public boolean contains(T o) {
		// Null is matched by identity, since calling equals on a null would throw.
		if (o == null) {
			for (int i = 0; i < m_Size; i++) {
				if (m_Items[i] == null) {
					return true;
				}
			}
		} else { // o != null
			for (int i = 0; i < m_Size; i++) {
				if (o.equals(m_Items[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the element at the given offset from the bottom of the stack. This method does not remove the element from the stack.
	 * 
	 * @param index
	 *            the index of the object to return
	 * @return the element at the specified offset from the bottom of the stack
	 * @throws IndexOutOfBoundsException
	 *             if {@code index < 0 || index >= size()}
	 */
	@SuppressWarnings("unchecked")
	private T get(int index) {
		if (index < 0 || index >= m_Size) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		return (T) m_Items[index];
	}

	/**
	 * Returns {@code true} if the stack is empty, {@code false} if the stack has at least one element.
	 * 
	 * @return {@code true} if the stack has no elements; otherwise, {@code false}
	 */
	public boolean isEmpty() {
		return m_Size == 0;
	}

	@Override
	public Iterator<T> iterator() {
		return new StackIterator<>(this);
	}

	/**
	 * Inserts a new item onto the top of this stack.
	 *
	 * @param iten
	 *            the new item to insert
	 */
	public void push(T iten) {
		// Growth is about 1.5 times plus one, so it still progresses from size 0: 0 becomes 1, 1
		// becomes 2, and 10 becomes 16.
		if (m_Items.length <= m_Size) {
			// Increase the size of the array
			int newLength = (int) (1.5 * m_Size) + 1;
			Object[] newItems = Arrays.copyOf(m_Items, newLength);
			m_Items = newItems;
		}
		m_Items[m_Size] = iten;
		m_Size++;
	}

	/**
	 * Removes an item from the top of this stack and returns it.
	 *
	 * @return the removed object
	 * @throws IllegalStateException
	 *             if the stack is empty
	 */
	@SuppressWarnings("unchecked")
	public T pop() {
		if (m_Size > 0) {
			m_Size--;
			Object result = m_Items[m_Size];
			// The slot is cleared so a popped item is not kept reachable by the array.
			m_Items[m_Size] = null; // help GC			
			return (T) result;
		}
		throw new IllegalStateException("Cannot pop an item from an empty stack");
	}

	/**
	 * Gets the element at the top of this stack, without removing it from the stack.
	 * 
	 * @return the element at the top of the stack
	 * @throws IllegalStateException
	 *             if the stack is empty
	 */
	@SuppressWarnings("unchecked")
	public T peek() {
		if (m_Size > 0) {
			return (T) m_Items[m_Size-1];
		}
		throw new IllegalStateException(
				"Cannot peek an item from an empty stack");
	}

	/**
	 * The number of items in this stack.
	 * 
	 * @return the number of items in the stack
	 */
	public int size() {
		return m_Size;
	}

	/**
	 * Trims the capacity of this stack to its current size. An application can use this operation to minimize the storage of a stack.
	 */
	public void trimToSize() {
		if (m_Items.length > m_Size) {
			// After a trim the array is exactly full, so the next push always reallocates.
			Object[] newItems = Arrays.copyOf(m_Items, m_Size);
			m_Items = newItems;
		}
	}

	/**
	 * Returns the stack as a string.
	 * 
	 * @return a string representation of this stack
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		for (int i = 0; i < m_Size; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(m_Items[i]);
		}
		builder.append(" ]");
		return builder.toString();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		
		if (m_Items == null) {
			throw new InvalidObjectException("items cannot be null");
		}
		
		// With size 0 the array is wiped so a stream cannot leave unreachable stale items in it.
		if (m_Size == 0) {
			Arrays.fill(m_Items, null);
		} else {
			// a full stack has a size equal to the array length
			if (m_Size < 0 || m_Size > m_Items.length) {
				throw new InvalidObjectException("size out of bounds");
			}
		}
	}
	
	// ======================================================================

	/**
	 * Iterator for items in a stack. Does not support the {@code Iterator#remove} method.
	 * 
	 * @param <T>
	 *            the type of the items in the stack
	 */
	private static final class StackIterator<T> implements Iterator<T> {

		/** The stack being iterated. */
		private final OPAStack<T> m_Stack;
		/** The index after the next element to return from {@code next}. */
		private int m_Index;

		/**
		 * Creates an iterator for the given stack.
		 * 
		 * @param stack
		 *            the stack to iterate
		 */
		private StackIterator(OPAStack<T> stack) {
			if (stack != null) {
				m_Stack = stack;
			} else {
				throw new NullPointerException("stack is null");
			}
			// Iteration starts at the top, index size - 1, and goes down to 0. Pushes made after
			// this are not seen and pops can end in NoSuchElementException.
			m_Index = stack.size();
		}

		@Override
		public boolean hasNext() {
			return m_Index > 0;
		}

		@Override
		public T next() {
			try {
				return m_Stack.get(--m_Index);
			} catch (IndexOutOfBoundsException e) {
				throw new NoSuchElementException(e.getMessage());
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			// The position is reported as m_Index + 1 out of the current stack size.
			return "OPAQueue iterator (" + (m_Index + 1) + " of " + m_Stack.size() + ')';
		}

	}

	// ======================================================================

}
