package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple, fixed length queue (first in, first out). A call to insert an object when the queue is full will result in the call failing and the
 * object will not be added to the queue (ie it requires a call to {@code remove} to make space for a new object). Similarly, a call to remove an
 * item from an empty queue will return {@code null}.
 * <p>
 * This implementation is thread safe (if objects stored in this queue are thread safe). {@code insert} and {@code remove} can be called from
 * different threads simultaneously without corrupting the queue. Similarly, multiple threads can call {@code insert} (or {@code remove}) at the
 * same time without corrupting the state of the queue or throwing any exceptions. This queue will remain thread safe as long as the objects stored
 * within it are thread safe and the object being stored is not modified by other threads. If the objects stored in this queue are mutable then it
 * remains the responsibility of the library caller to make sure they are thread safe
 * 
 * @param <T>
 *            the type of the objects stored by this queue
 */
public final class OPAQueue<T> implements Iterable<T>, Serializable {

	/** The storage for the items in this queue. */
	public final Object[] m_Elements;
	/** The index from which items can be removed. */
	private int m_Start;
	/** The index at which new items must be inserted. */
	private int m_End;
	/** Records whether the queue is empty. */
	private boolean m_Empty;

	/** The serial UID of this class for serialization purposes. */
	private static final long serialVersionUID = 2649633602873331645L;

	/**
	 * Creates a new queue with a capacity of the given length.
	 * 
	 * @param len
	 *            the length of the queue
	 */
	public OPAQueue(int len) {

		if (len < 1) {
			throw new IllegalArgumentException("Queue must contain at least one element");
		}
		m_Elements = new Object[len];
		m_Empty = true;
	}

	/**
	 * Inserts a new item onto the end of this queue.
	 *
	 * @param item
	 *            the new item to insert
	 * @return {@code true} iff the item could be inserted; {@code false} if the queue is full
	 */
	public synchronized boolean insert(T item) {
		// Start equal to end means either empty or full; the m_Empty flag tells them apart.
		if (m_End == m_Start && !m_Empty) {
			// queue is full
			return false;
		}

		// Indices wrap around the array. With length 4, an end of 3 moves to 0.
		int nextIndex = (m_End + 1) % m_Elements.length;

		// add the new item to the list
		m_Elements[m_End] = item;
		m_End = nextIndex;
		m_Empty = false;

		return true;
	}

	/**
	 * Removes an item from the start of this queue and returns it.
	 *
	 * @return the removed object, or {@code null} if the queue is empty
	 */
	@SuppressWarnings("unchecked")
	public synchronized T remove() {
		if (m_End == m_Start && m_Empty) {
			// queue is empty
			return null;
		}

		// this cast is safe because we know that this is an Object[] that only contains T elements
		T result = (T) m_Elements[m_Start];
		// The slot is cleared so a removed item is not kept reachable by the array.
		m_Elements[m_Start] = null;
		m_Start = (m_Start + 1) % m_Elements.length;

		// update empty flag if necessary
		if (m_Start == m_End) {
			// The queue is empty when start catches up with end; this is the only place that sets
			// the flag outside clear and readObject.
			m_Empty = true;
		}

		return result;
	}

	/**
	 * Returns {@code true} if there are no elements in the queue.
	 *
	 * @return {@code true} if queue is empty; {@code false} otherwise
	 */
	public synchronized boolean isEmpty() {
		return m_Empty;
	}

	/**
	 * Returns {@code true} if the queue is full.
	 *
	 * @return {@code true} if queue is full; {@code false} otherwise
	 */
	public synchronized boolean isFull() {
		return m_End == m_Start && !m_Empty;
	}

	/**
	 * The number of items in this queue.
	 * 
	 * @return the number of items in the queue
	 */
	public synchronized int size() {
		if (m_Empty) {
			return 0;
		}
		if (m_End > m_Start) {
			return m_End - m_Start;
		}
		// Wrapped or full case. With length 4, start 3 and end 1 give 1 + 4 - 3 = 2. When full,
		// start equals end and this yields the full length.
		return m_End + m_Elements.length - m_Start;
	}

	/**
	 * Returns the element at the given offset from the start of the queue. This method does not remove the element from the queue.
	 * 
	 * @param index
	 *            the index of the object to return
	 * @return the element at the specified offset from the start of the queue
	 * @throws IndexOutOfBoundsException
	 *             if {@code index < 0 || index >= size()}
	 */
	@SuppressWarnings("unchecked")
	private synchronized T get(int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("index " + index);
		}
		// The offset is taken from start and wraps around the array.
		T element = (T) m_Elements[(m_Start + index) % m_Elements.length];
		return element;
	}

	@Override
	public Iterator<T> iterator() {
		return new QueueIterator<>(this);
	}

	/**
	 * Returns the size of this queue.
	 * 
	 * @return the number of items the queue can hold.
	 */
	public synchronized int capacity() {
		return m_Elements.length;
	}

	/**
	 * Removes all of the elements from this queue. The queue will be empty after this call returns.
	 */
	public synchronized void clear() {
		// Don't null out the elements for better speed when the queue is empty.
		if (!m_Empty) {
			Arrays.fill(m_Elements, null); // help GC
		}
		m_Start = 0;
		m_End = 0;
		m_Empty = true;
	}

	/**
	 * Returns the queue as a string.
	 * 
	 * @return a string representation of this queue
	 */
	@Override
	public String toString() {
		return "OPAQueue { size = " + size() + " }";
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		
		// Checks guard against a stream that could leave indices outside the array and make later
		// operations throw.
		if (m_Elements == null) {
			throw new InvalidObjectException("elements cannot be null");
		}
		// An empty queue is normalised to start 0 and end 0 with no stale references.
		if (m_Empty) {
			Arrays.fill(m_Elements, null);
			m_Start = 0;
			m_End = 0;
		} else {
			if (m_Start < 0 || m_Start >= m_Elements.length) {
				throw new InvalidObjectException("start index out of bounds");
			}
			if (m_End < 0 || m_End >= m_Elements.length) {
				throw new InvalidObjectException("end index out of bounds");
			}
		}
	}

	// ======================================================================

	/**
	 * Iterator for items in a queue. Does not support the {@code Iterator#remove} method.
	 * 
	 * @param <T>
	 *            the type of the items in the queue
	 */
	private static final class QueueIterator<T> implements Iterator<T> {

		/** The queue being iterated. */
		private final OPAQueue<T> m_Queue;
		/** The index of the next element to return from {@code next}. */
		private int m_Index;

		/**
		 * Creates an iterator for the given queue.
		 * 
		 * @param queue
		 *            the queue to iterator
		 */
		private QueueIterator(OPAQueue<T> queue) {
			m_Index = 0;
			if (queue != null) {
				m_Queue = queue;
			} else {
				throw new NullPointerException("queue is null");
			}
		}

		@Override
		public boolean hasNext() {
			// size is read on every call, so the iterator reflects concurrent inserts and removes;
			// each get locks on its own, so iteration as a whole is not atomic.
			return m_Index < m_Queue.size();
		}

		@Override
		public T next() {
			try {
				return m_Queue.get(m_Index++);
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
			// Reports the position as remaining items plus one, based on size at the moment of the
			// call.
			return "OPAQueue iterator (" + (m_Queue.size() - m_Index + 1)
					+ " of " + m_Queue.size() + ')';
		}

	}

	// ======================================================================

}
