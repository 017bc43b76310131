package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A collection that makes no promises about order; instead map each reference added to it to an internal count of how
 * many references there are to that particular object instance in this collection. This count is stored as a {@code short}
 * so this reference count is limited to the maximum count of a {@code short}--{@value Short#MAX_VALUE}; any reference
 * count exceeding that will wrap around to a negative count.
 *
 * <p>
 * This particular implementation differs from a normal {@code List} in several ways:
 *
 * <ul>
 * <li>dead simple; it does not include any of the usual optimizations
 * <li>allows quick indexing into the list when using a simple iterator; it does not actually implement
 * {@link java.util.List} 
 * <li>only allows identity based equality <i>(i.e. {@code ==}) </i> based on the references stored in the list
 * </ul>
 * 
 * <p>
 * The main advantage of this implementation is that it can quickly identify the index of any particular object--via direct
 * pointer comparison. If, for example, a list is being used to provide index values identifying certain objects and those
 * objects have no other way of knowing those index values, then this class could come in handy. 
 *
 * @param <T> the type of object that makes up the values stored in this
 */
final public class ReferenceCount<T> extends AbstractCollection<T> implements Serializable {
  private static final long serialVersionUID = 320192455134095835L;
  private static final int DEFAULT_INIT_CAPACITY = 10;
  /**
   * Slots at index m_Size and above are kept null with count 0; getIndex and getReferenceCount(T)
   * scan the whole array and rely on this, so a null argument still misses those slots.
   */
  private int m_Size;
  private Object[] m_Object;
  private short[] m_RefCount;
  /**
   * Transient and rebuilt in readObject, since it holds a back reference to this instance and is
   * not serializable.
   */
  private transient HuffmanComparator<T> m_Comparator;

  /**
   * Construct a reference count with default capacity = {@value #DEFAULT_INIT_CAPACITY}.
   */
  public ReferenceCount() {
    m_Object = new Object[DEFAULT_INIT_CAPACITY];
    m_RefCount = new short[DEFAULT_INIT_CAPACITY];
    m_Comparator = new HuffmanComparator<>(this);
  }

  /**
   * Construct a reference count with the given initial capacity.
   *
   * @param initialCapacity the initial reference count capacity
   */
  public ReferenceCount(int initialCapacity) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException("Initial capacity cannot be negative");
    }

    m_Object = new Object[initialCapacity];
    m_RefCount = new short[initialCapacity];
    m_Comparator = new HuffmanComparator<>(this);
  }

  /**
   * Construct a reference count with the initial capacity equal to the size of the given collection and populate
   * the reference count with each of the elements in the given collection.
   *
   * @param coll the collection to construct a {@code ReferenceCount} out of
   */
  public ReferenceCount(Collection<? extends T> coll) {
    int size = coll.size();
    m_Object = new Object[size];
    m_RefCount = new short[size];
    m_Comparator = new HuffmanComparator<>(this);

    for (T item : coll) {
      add(item);
    }
  }

  /**
   * Construct a reference count and deep populate the reference count with the content of the given reference count.
   * The reference count of each item stored in this is copied from the given argument.
   *
   * @param coll the collection to construct a {@code ReferenceCount} out of
   */
  public ReferenceCount(ReferenceCount<? extends T> coll) {
    int size = coll.size();
    m_Object = Arrays.copyOf(coll.m_Object, size);
    m_RefCount = Arrays.copyOf(coll.m_RefCount, size);
    m_Size = size;
    m_Comparator = new HuffmanComparator<>(this);
  }

  /**
   * Add a single reference to the given object;
   *
   * @param o the item to add
   * @return true
   */
  @Override
  public boolean add(T o) {
    // iterate over the entire collection and try and discover if this object
    // is already represented
    for (int i = 0; i < m_Size; i++) {
      // Identity comparison only; two equal but distinct objects occupy separate slots, each with
      // its own count.
      if (o == m_Object[i]) {
        // if the object has been found simply up the reference count and
        // exit
        m_RefCount[i]++;
        return true;
      }
    }

    // Growth factor: lengths go 0 -> 1 -> 2 -> 4 -> 7 -> 11, and 10 -> 16, so an empty array from
    // capacity 0 or an empty collection still gains room.
    if (m_Object.length <= m_Size) {
      // if there's no more room in the current reference count grow the size
      // of each array by 50% + 1 -- in the case of empty arrays this will
      // simply become 1
      int newSize = (int) (m_Object.length * 1.5) + 1;
      Object[] newReference = Arrays.copyOf(m_Object, newSize);
      short[] newCount = Arrays.copyOf(m_RefCount, newSize);

      m_Object = newReference;
      m_RefCount = newCount;
    }

    // now that there's guaranteed to be room for a new object reference store it
    // away with a reference count of 1
    m_Object[m_Size] = o;
    m_RefCount[m_Size] = 1;
    m_Size++;
    return true;
  }

  /**
   * Returns {@code true} if this reference count contains the given object.
   *
   * @param o object to check the containment of
   * @return {@code true} if this reference count contains the given object, {@code false} otherwise
   */
  @Override
  public boolean contains(Object o) {
    for (int i = 0; i < m_Size; i++) {
      if (o == m_Object[i]) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get the element at the given index in the reference count.
   *
   * @param i the index of the element to fetch
   * @return the element at the given index
   * @throws IndexOutOfBoundsException if i < 0 or i >= the size of the reference
   */
  public T get(int i) {
    if (i < 0 || i >= m_Size) {
      throw new IndexOutOfBoundsException("Index out of bounds for reference count: " + i);
    }

    @SuppressWarnings("unchecked") T t = (T) m_Object[i];
    return t;
  }

  /**
   * Get the index of the given object. If the object is not in this reference then -1 is returned;
   *
   * @param o the object to get the index for
   * @return the index of the given object or -1 if not in this reference
   */
  public int getIndex(T o) {
    // Scans the whole backing array rather than m_Size; the unused tail holds only nulls, so a
    // null argument returns -1 unless null was added.
    for (int i = 0; i < m_Object.length; i++) {
      if (o == m_Object[i]) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Fetches the reference count at the given index.
   *
   * @param i the index of the element to fetch its count
   * @return the reference count of the element at the given index
   * @throws IndexOutOfBoundsException if i < 0 or i >= the size of the reference
   */
  public short getReferenceCount(int i) {
    if (i < 0 || i >= m_Size) {
      throw new IndexOutOfBoundsException("Index out of bounds for reference count: " + i);
    }

    return m_RefCount[i];
  }

  /**
   * Fetches the reference count for the given object. If the given object is not contained within this reference
   * count 0 is returned. If the object is contained in this reference count then the object count is returned.
   *
   * @param o the object to check the reference count of
   * @return the reference count of the given object; or 0 if not in this reference count
   */
  public int getReferenceCount(T o) {
    // Same whole-array scan as getIndex; the tail has count 0, so an absent object, null included,
    // yields 0.
    for (int i = 0; i < m_Object.length; i++) {
      if (o == m_Object[i]) {
        return m_RefCount[i];
      }
    }

    return 0;
  }

  /**
   * Return a view of this object's values as a list of walked index whose order has been sorted using
   * Huffman coding. The returned int array consists of a list of the indices within this reference count
   * that have been ordered in Huffman-coded order.
   *
   * @return a sorted list of this collection's index
   */
  public int[] huffmanCodedList() {
    // Boxed indices because Arrays.sort with a Comparator needs objects; the sort is stable, so
    // ties keep ascending index order.
    Integer[] indexes = new Integer[m_Size];
    for (int i = 0; i < m_Size; i++) {
      indexes[i] = i;
    }

    // Elements with equal counts must implement Comparable or a ClassCastException is thrown; for
    // example counts {3, 5, 3} yield index 1 first, then the two count-3 entries ordered by
    // compareTo.
    Arrays.sort(indexes, m_Comparator);
    int[] result = new int[m_Size];
    for (int i = 0; i < m_Size; i++) {
      result[i] = indexes[i];
    }

    return result;
  }

  /**
   * Returns {@code true} if this reference count contains no objects.
   *
   * @return {@code true} if the size of this reference count is == 0
   */
  @Override
  public boolean isEmpty() {
    return m_Size == 0;
  }

  /**
   * Iterator over this reference count.
   *
   * @return a reference count iterator over this reference count
   */
  @Override
  public ReferenceIterator<T> iterator() {
    return new ReferenceIterator<T>(this);
  }

  /**
   * Clear the contents of this reference.
   */
  @Override
  public void clear() {
    // An empty collection needs no fill because its slots are already null and 0.
    if (m_Size > 0) {
      Arrays.fill(m_Object, null);
      Arrays.fill(m_RefCount, (short) 0);
      m_Size = 0;
    }
  }

  /**
   * Remove the given object from this reference count. Removing an object will reduce the reference count on
   * that given object. If the reference count for the given object reaches 0 the object is removed from this
   * reference count.
   *
   * @param o the object to remove
   * @return {@code true} if the object was removed or {@code false} if the object was not contained in this reference
   */
  @Override
  public boolean remove(Object o) {
    for (int i = 0; i < m_Size; i++) {
      if (o == m_Object[i]) {
        // Only one reference is dropped; true is returned even when the object keeps a positive
        // count.
        remove(i);

        return true;
      }
    }

    return false;
  }

  /**
   * Remove an object at the given index of this reference count. If the reference count of that object reaches 0
   * the reference is removed and the objects/references/count are shrunk to fill in the gap at the given index.
   *
   * @param index the index to remove an item at
   * @return the number of references left for the given index/object; 0 if the reference was removed
   * @throws IndexOutOfBoundsException if index < 0 or index >= {@link #size()}
   */
  private short remove(int index) {
    if (index < 0 || index >= m_Size) {
      throw new IndexOutOfBoundsException("Cannot remove object from given index " + index);
    }

    // The decrement happens before the bounds on size shrink, so a wrapped negative count never
    // reaches 0 here until it is raised back.
    --m_RefCount[index];
    short references = m_RefCount[index];

    if (references == 0) {
      m_Size--;
      // Shrinks to half the length once fewer than half the slots are used and at least 5 remain;
      // for example length 20 with size dropping to 9 gives length 10. The floor of 5 keeps small
      // arrays from shrinking repeatedly.
      if (m_Size < (m_Object.length >> 1) && m_Size >= 5) {
        int newSize = m_Object.length >> 1;
        Object[] newReference = new Object[newSize];
        short[] newCount = new short[newSize];

        // copy the previous left and right side of the content about the removed value into the smaller
        // buffer
        if (index > 0) {
          System.arraycopy(m_Object, 0, newReference, 0, index);
          System.arraycopy(m_RefCount, 0, newCount, 0, index);
        }

        // After the decrement m_Size is the old last index, so m_Size - index is the number of
        // entries to the right of the removed one; when the last entry was removed nothing is
        // copied.
        if (index < m_Size) {
          // shift everything after the given index back by one
          System.arraycopy(m_Object, index + 1, newReference, index, m_Size - index);
          System.arraycopy(m_RefCount, index + 1, newCount, index, m_Size - index);
        }

        // now can reset the current values with the new values
        m_Object = newReference;
        m_RefCount = newCount;
      } else {
        // the underlying array is not too big to shuffle the content to the left side by one; if the
        // current index is not the last available room
        if (index < m_Size) {
          System.arraycopy(m_Object, index + 1, m_Object, index, m_Size - index);
          System.arraycopy(m_RefCount, index + 1, m_RefCount, index, m_Size - index);
        }

        // now that the value has been removed clear out the object entry at the end
        m_Object[m_Size] = null;
        m_RefCount[m_Size] = 0;
      }
    }

    return references;
  }

  /**
   * The size of this reference count; equal to the number of objects tracked by this.
   *
   * @return the number of items to track in the reference count
   */
  @Override
  public int size() {
    return m_Size;
  }

  /**
   * Trim the object and count arrays to size.
   */
  public void trimToSize() {
    final int size = m_Size;
    // Keeps capacity at exactly the size; the next add then grows from that length, for example 4
    // to 7.
    if (m_Object.length > size) {
      Object[] newItems = Arrays.copyOf(m_Object, size);
      short[] newRefs = Arrays.copyOf(m_RefCount, size);

      m_Object = newItems;
      m_RefCount = newRefs;
    }
  }

  /**
   * Create an array out of the current array
   *
   * @return an array that represents the stored objects in this reference count
   */
  @Override
  public Object[] toArray() {
    Object[] result = new Object[m_Size];
    System.arraycopy(m_Object, 0, result, 0, m_Size);

    return result;
  }

  /**
   * Debug output String.
   *
   * @return the String associated with this reference
   */
  @Override
  public String toString() {
    // Capacity is only a size hint; the builder grows if entries print longer.
    final StringBuilder builder = new StringBuilder(10 * m_Size + 2);
    builder.append('[');
    for (int i = 0; i < m_Size; i++) {
      builder.append(m_Object[i]).append(" {").append(m_RefCount[i]);

      if (i < m_Size - 1) {
        builder.append("}, ");
      } else {
        builder.append('}');
      }
    }

    builder.append(']');
    return builder.toString();
  }

  /**
   * Reads the serialized state, validates it and recreates the transient comparator.
   *
   * @param stream the stream to read from
   * @throws IOException if reading fails or the serialized state is inconsistent
   * @throws ClassNotFoundException if a serialized class cannot be found
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();

    if (m_Object == null) {
      throw new InvalidObjectException("object list is null");
    } else if (m_RefCount == null) {
      throw new InvalidObjectException("ref count is null");
    } else if (m_Object.length != m_RefCount.length) {
      throw new InvalidObjectException("object length != ref count length");
    } else if (m_Size < 0 || m_Size > m_Object.length) {
      throw new InvalidObjectException("size is out of bounds");
    } else if (m_Size == 0) {
      // Tail slots past the size are forced back to null/0 so identity scans over the whole array
      // match a freshly built instance.
      Arrays.fill(m_Object, null);
      Arrays.fill(m_RefCount, (short) 0);
    }
    m_Comparator = new HuffmanComparator<>(this);
  }

  /**
   * Iterator over content of a {@code ReferenceCount} object.
   *
   * @param <T> the type of object stored in the reference count
   */
  final static public class ReferenceIterator<T> implements Iterator<T> {
    private final ReferenceCount<T> m_ReferenceCount;
    private int m_Count;

    private ReferenceIterator(ReferenceCount<T> referenceCount) {
      if (referenceCount == null) {
        throw new NullPointerException("referenceCount is null");
      }

      m_ReferenceCount = referenceCount;
      m_Count = 0;
    }

    @Override
    public boolean hasNext() {
      // Reads the live size each call, so removals made through this iterator are reflected
      // immediately.
      return m_Count < m_ReferenceCount.size();
    }

    @Override
    public T next() {
      try {
        // The index is bumped even when get throws, but the exception ends iteration anyway.
        return m_ReferenceCount.get(m_Count++);
      } catch (IndexOutOfBoundsException e) {
        throw new NoSuchElementException(e.getMessage());
      }
    }

    /**
     * Fetches the next reference entry 
     * 
     * @return the next object together with its reference count
     */
    public ReferenceEntry<T> nextReference() {
      try {
        T key = m_ReferenceCount.get(m_Count);
        // The count reflects the moment of the call; the entry does not follow later changes.
        short val = m_ReferenceCount.getReferenceCount(m_Count++);

        return new ReferenceEntry<>(key, val);
      } catch (IndexOutOfBoundsException e) {
        throw new NoSuchElementException(e.getMessage());
      }
    }

    /**
     * Remove an reference count entry from a reference count iterator.
     */
    @Override
    public void remove() {
      try {
        // Steps back onto the last returned index so the next call revisits it; if that entry
        // still has references it is returned again, and if it was dropped the following entry has
        // shifted into that slot. Calling remove before next gives index -1 and an
        // IllegalStateException.
        m_ReferenceCount.remove(--m_Count);
      } catch (IndexOutOfBoundsException e) {
        throw new IllegalStateException(e.getMessage());
      }
    }
  }

  /**
   * A reference entry is a tuple of the object reference along with the number of times the object reference is
   * found in the owning reference count.
   *
   * @param <T> the reference count entry type
   */
  final static public class ReferenceEntry<T> implements Serializable {
    private final T m_Reference;
    private final short m_Count;
    private static final long serialVersionUID = -8850273579931692960L;

    private ReferenceEntry(T reference, short count) {
      m_Reference = reference;
      m_Count = count;
    }

    public T getReference() {
      return m_Reference;
    }

    public short getCount() {
      return m_Count;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      ReferenceEntry<?> that = (ReferenceEntry<?>) o;

      return m_Count == that.m_Count && Objects.equals(m_Reference, that.m_Reference);
    }

    @Override
    public int hashCode() {
      // XOR with the count, so entries for the same object with different counts usually hash
      // differently, matching equals.
      return Objects.hashCode(m_Reference) ^ m_Count;
    }

    @Override
    public String toString() {
      return "" + m_Reference + " {" + m_Count + '}';
    }
  }

  /**
   * Comparator ordering indices of a reference count by descending reference count, so the index with the most
   * references comes first; indices with equal counts are ordered by the natural order of their objects.
   *
   * @param <T> the type of object to store within the reference
   */
  final private static class HuffmanComparator<T> implements Comparator<Integer> {
    private final ReferenceCount<T> m_ReferenceCount;

    public HuffmanComparator(ReferenceCount<T> referenceCount) {
      m_ReferenceCount = referenceCount;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
      int refs1 = m_ReferenceCount.getReferenceCount(index1.intValue());
      int refs2 = m_ReferenceCount.getReferenceCount(index2.intValue());

      if (refs1 != refs2) {
        // Subtraction cannot overflow because both counts come from shorts, so their difference
        // fits in an int; a larger count sorts first.
        return refs2 - refs1;
      }

      T o1 = m_ReferenceCount.get(index1);
      T o2 = m_ReferenceCount.get(index2);
      // Unchecked cast; a non-Comparable element with a tied count throws ClassCastException from
      // the sort.
      @SuppressWarnings("unchecked") Comparable<Object> comparable = (Comparable<Object>) o1;
      return comparable.compareTo(o2);
    }
  }
}
