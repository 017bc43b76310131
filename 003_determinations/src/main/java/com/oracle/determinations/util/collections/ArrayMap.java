package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

/**
 * This class represents a map based on an array implementation.
 *
 * @param <K>
 *            The type of keys
 * @param <V>
 *            The type of values
 */
public final class ArrayMap<K, V>
    extends AbstractMap<K, V>
    implements Serializable
{
    /*
     * Implementation notes:
     * 
     * At a high level, an array map is composed of an array of values with the keys and values interleaved adjacent to
     * each other array field. Keys are found at even numbered offsets, while the values are found at odd array
     * offsets. ie. for a pair (x, y) at position i, x is found at offset 2 * i and y is found at offset 2 * i + 1.
     */

    /**
     * Creates an {@code ArrayMap} with a default capacity of {@value #DEFAULT_CAPACITY}.
     * 
     * @see #ArrayMap(int)
     * @see #DEFAULT_CAPACITY
     */
    public ArrayMap()
    {
        // Two slots per pair, so capacity 5 means a table of length 10.
        m_Table = new Object[DEFAULT_CAPACITY * 2];
        m_Size = 0;
    }

    /**
     * Creates an {@code ArrayMap} with a given capacity of key-value pairs.
     * 
     * @param initCapacity
     *            A non-negative integer. The number of key-value pairs used to size the table.
     * @throws IllegalArgumentException
     *             if {@code initCapacity} is a negative number
     * @see #ArrayMap()
     * @see #DEFAULT_CAPACITY
     */
    public ArrayMap(final int initCapacity)
    {
        if (initCapacity < 0)
            throw new IllegalArgumentException("Initial capacity cannot be negative");
        // Zero is allowed and gives an empty table; put grows it on first insert.
        m_Table = new Object[initCapacity * 2];
        m_Size = 0;
    }

    /**
     * Creates an {@code ArrayMap} with the same mappings as the specified map. The capacity is the number of entries
     * in the specified map.
     * 
     * @param map
     *            The map with the mappings to initialise the array map
     */
    public ArrayMap(final Map<? extends K, ? extends V> map)
    {
        // Capacity is exactly the source size, so the first put on this map always grows the
        // table. The source map's keys are assumed unique and are copied without a duplicate
        // check.
        m_Table = new Object[map.size() * 2];
        int i = 0;
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
        {
            m_Table[i * 2] = entry.getKey();
            m_Table[i * 2 + 1] = entry.getValue();
            ++i;
        }
        // Uses the counted entries rather than map.size(), so m_Size matches what was actually
        // written.
        m_Size = i;
    }

    @Override
    public void clear()
    {
        // Nothing to null out when empty; otherwise the whole table is filled, including the
        // already-null tail.
        if (m_Size > 0)
        {
            Arrays.fill(m_Table, null);
            m_Size = 0;
        }
    }

    /**
     * Returns {@code true} if this map contains the specified key-value pair.
     * 
     * @param entry
     *            element whose presence in this map is to be tested
     */
    protected boolean containsEntry(final Map.Entry<?, ?> entry)
    {
        if (entry == null)
            return false;
        final Object key = entry.getKey();
        final Object value = entry.getValue();
        // Null keys are compared by identity and others with equals, so one null key may be stored
        // and looked up.
        if (key == null)
        {
            // Keys are unique, so the first matching key decides the result; a mismatching value
            // means the entry is absent, not that a later pair might match.
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                {
                    if (value == null)
                        return (m_Table[i * 2 + 1] == null);
                    return value.equals(m_Table[i * 2 + 1]);
                }
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                {
                    if (value == null)
                        return (m_Table[i * 2 + 1] == null);
                    return value.equals(m_Table[i * 2 + 1]);
                }
            }
        }
        return false;
    }

    @Override
    public boolean containsKey(final Object key)
    {
        if (key == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                    return true;
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(final Object value)
    {
        if (value == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2 + 1] == null)
                    return true;
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (value.equals(m_Table[i * 2 + 1]))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns an ordered view of the whole map. The list is backed by the map, so changes to the map are reflected in
     * the list, and vice-versa. The list supports remove and clear operations, and removes the corresponding mapping
     * from the map, but does not support the {@code add} and {@code set} methods.
     * 
     * @return an ordered view of the map
     */
    public List<Map.Entry<K, V>> entryList()
    {
        return new ArrayEntryList<K, V>(this);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // Backed by the same list view, so removal through the set removes the mapping.
        return new AsSet<Map.Entry<K, V>>(new ArrayEntryList<K, V>(this));
    }

    @Override
    public V get(final Object key)
    {
        if (key == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                    return (V) m_Table[i * 2 + 1];
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                    return (V) m_Table[i * 2 + 1];
            }
        }
        return null;
    }

    /**
     * Returns the key-value pair at the given offset into the map.
     * 
     * @param index
     *            The offset into the map.
     * @return the key-value pair at offset {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index is out of range ({@code index < 0 || index >= size()}).
     */
    protected Map.Entry<K, V> getEntryAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();
        return new ArrayEntry<K, V>(this, index);
    }

    /**
     * Returns the key at the given offset into the map.
     * 
     * @param index
     *            The offset into the map.
     * @return the key at offset {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index is out of range ({@code index < 0 || index >= size()}).
     */
    protected K getKeyAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();
        return (K) m_Table[index * 2];
    }

    /**
     * Returns the value at the given offset into the map.
     * 
     * @param index
     *            The offset into the map.
     * @return the value at offset {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index is out of range ({@code index < 0 || index >= size()}).
     */
    protected V getValueAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();
        return (V) m_Table[index * 2 + 1];
    }

    /**
     * Returns the index of the field having the given key-value pair. Returns {@code -1} if the entry is not found.
     * 
     * @param entry
     *            the key-value pair of the field.
     * @return the index of the field having the given key-value pair.
     */
    protected int indexOfEntry(final Map.Entry<?, ?> entry)
    {
        if (entry == null)
            return -1;
        final Object key = entry.getKey();
        final Object value = entry.getValue();
        if (key == null)
        {
            // As in containsEntry, only the first key match is checked, giving its index when the
            // value also matches and -1 otherwise.
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                {
                    if (value == null)
                        return (m_Table[i * 2 + 1] == null) ? i : -1;
                    return value.equals(m_Table[i * 2 + 1]) ? i : -1;
                }
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                {
                    if (value == null)
                        return (m_Table[i * 2 + 1] == null) ? i : -1;
                    return value.equals(m_Table[i * 2 + 1]) ? i : -1;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the field having the given key. Returns {@code -1} if the entry is not found.
     * 
     * @param key
     *            the key of the field.
     * @return the index of the field having the given key.
     */
    protected int indexOfKey(final Object key)
    {
        if (key == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                    return i;
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the field having the given value. Returns {@code -1} if the entry is not found.
     * 
     * @param value
     *            the value of the field.
     * @return the index of the field having the given value.
     */
    protected int indexOfValue(final Object value)
    {
        if (value == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2 + 1] == null)
                    return i;
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (value.equals(m_Table[i * 2 + 1]))
                    return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty()
    {
        return (m_Size == 0);
    }

    /**
     * Returns an ordered view of the whole map. This class produces a list of the keys contained in this map in the
     * order that the mappings appear in. This list is backed by this map, so any changes in the map is reflected in the
     * list, and vice-versa. The provided list also supports the remove, removeAll, retainAll and clear operations, but
     * does not support set and add operations on the list.
     * 
     * @return an order of the keys
     * @see #entryList()
     * @see #valueList()
     */
    public List<K> keyList()
    {
        return new ArrayKeyList<K>(this);
    }

    @Override
    public Set<K> keySet()
    {
        return new AsSet<K>(new ArrayKeyList<K>(this));
    }

    /**
     * Returns the index of the field having the last occurrence of the given value. Returns {@code -1} if the entry is
     * not found.
     * 
     * @param value
     *            the value of the field.
     * @return the index of the field having the last occurrence of the given value.
     */
    protected int lastIndexOfValue(final Object value)
    {
        if (value == null)
        {
            // Scans from the end, as values may repeat even though keys do not.
            for (int i = m_Size - 1; i >= 0; i--)
            {
                if (m_Table[i * 2 + 1] == null)
                    return i;
            }
        }
        else
        {
            for (int i = m_Size - 1; i >= 0; i--)
            {
                if (value.equals(m_Table[i * 2 + 1]))
                    return i;
            }
        }
        return -1;
    }

    @Override
    public V put(final K key, final V value)
    {
        if (key == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                {
                    final V oldValue = (V) m_Table[i * 2 + 1];
                    m_Table[i * 2 + 1] = value;
                    return oldValue;
                }
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                {
                    final V oldValue = (V) m_Table[i * 2 + 1];
                    m_Table[i * 2 + 1] = value;
                    return oldValue;
                }
            }
        }
        // Lookups above have already ruled out an existing key, so this point is reached only when
        // a new pair is to be appended; the table is full when its length equals m_Size * 2.
        if (m_Table.length <= m_Size * 2)
        {
            // Grows to about 1.5 times the pair count plus one pair, doubled into slots. From 5
            // pairs (length 10) the new length is (7 + 1) * 2 = 16. The +1 makes sure a
            // zero-capacity map with m_Size 0 grows to length 2 rather than staying at 0.
            final int newLength = ((int) (m_Size * 1.5) + 1) * 2;
            final Object[] newTable = Arrays.copyOf(m_Table, newLength);
            m_Table = newTable;
        }
        // New pairs always go at the end, so iteration order is insertion order and later removals
        // shift elements left to keep it.
        m_Table[m_Size * 2] = key;
        m_Table[m_Size * 2 + 1] = value;
        ++m_Size;
        return null;
    }

    @Override
    public V remove(final Object key)
    {
        int found = -1;
        V value = null;
        if (key == null)
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (m_Table[i * 2] == null)
                {
                    found = i;
                    break;
                }
            }
        }
        else
        {
            for (int i = 0; i < m_Size; i++)
            {
                if (key.equals(m_Table[i * 2]))
                {
                    found = i;
                    break;
                }
            }
        }
        if (found >= 0)
        {
            value = (V) m_Table[found * 2 + 1];
            // Shift every later pair two slots left to close the gap; skipped when the removed
            // pair is the last one, since there is nothing to move.
            if (found < m_Size - 1)
                System.arraycopy(m_Table, (found + 1) * 2, m_Table, found * 2, (m_Size - found - 1) * 2);
            // After the shift the old last pair is duplicated at the new end; clearing it keeps
            // the null-tail rule and lets the objects be collected.
            --m_Size;
            m_Table[m_Size * 2] = null;
            m_Table[m_Size * 2 + 1] = null;
        }
        return value;
    }

    /**
     * Removes the mapping stored at the provided index offset in the underlying array.
     * 
     * @param index
     *            the index offset in the underlying array.
     * @exception IndexOutOfBoundsException
     *                if the index out of range {@code (index < 0 || index >= size())}.
     */
    protected void removeAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();

        if (index < m_Size - 1)
            System.arraycopy(m_Table, (index + 1) * 2, m_Table, index * 2, (m_Size - index - 1) * 2);
        --m_Size;
        m_Table[m_Size * 2] = null;
        m_Table[m_Size * 2 + 1] = null;
    }

    /**
     * Removes the mapping stored at the provided index offset in the underlying array and returns the removed entry.
     * 
     * @param index
     *            the index offset in the underlying array.
     * @return the mapping at {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index out of range {@code (index < 0 || index >= size())}.
     */
    protected Map.Entry<K, V> removeEntryAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();

        // The entry is a detached snapshot taken before the shift, so it stays valid after
        // removal; ArrayEntry would instead follow the index.
        final Map.Entry<K, V> entry = new AbstractMap.SimpleImmutableEntry<K, V>(getKeyAt(index), getValueAt(index));
        if (index < m_Size - 1)
            System.arraycopy(m_Table, (index + 1) * 2, m_Table, index * 2, (m_Size - index - 1) * 2);
        --m_Size;
        m_Table[m_Size * 2] = null;
        m_Table[m_Size * 2 + 1] = null;
        return entry;
    }

    /**
     * Removes the mapping stored at the provided index offset in the underlying array and returns the removed key.
     * 
     * @param index
     *            the index offset in the underlying array.
     * @return the key at {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index out of range {@code (index < 0 || index >= size())}.
     */
    protected K removeKeyAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();

        final K key = (K) m_Table[index * 2];
        if (index < m_Size - 1)
            System.arraycopy(m_Table, (index + 1) * 2, m_Table, index * 2, (m_Size - index - 1) * 2);
        --m_Size;
        m_Table[m_Size * 2] = null;
        m_Table[m_Size * 2 + 1] = null;
        return key;
    }

    /**
     * Removes the mapping stored at the provided index offset in the underlying array and returns the removed value.
     * 
     * @param index
     *            the index offset in the underlying array.
     * @return the value at {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index out of range {@code (index < 0 || index >= size())}.
     */
    protected V removeValueAt(final int index)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();

        final V value = (V) m_Table[index * 2 + 1];
        if (index < m_Size - 1)
            System.arraycopy(m_Table, (index + 1) * 2, m_Table, index * 2, (m_Size - index - 1) * 2);
        --m_Size;
        m_Table[m_Size * 2] = null;
        m_Table[m_Size * 2 + 1] = null;
        return value;
    }

    /**
     * Sets the value of the mapping stored at the provided index offset in the underlying array.
     * 
     * @param index
     *            index
     * @param value
     *            the new value to be stored at {@code index}.
     * @return the current value stored at the offset {@code index}.
     * @exception IndexOutOfBoundsException
     *                if the index out of range {@code (index < 0 || index >= size())}.
     */
    protected V setValueAt(final int index, final V value)
    {
        if (index < 0 || index >= m_Size)
            throw new IndexOutOfBoundsException();

        final V oldValue = (V) m_Table[index * 2 + 1];
        m_Table[index * 2 + 1] = value;
        return oldValue;
    }

    @Override
    public int size()
    {
        return m_Size;
    }

    /**
     * Trims the capacity of the {@code ArrayMap} instance to be the map's current size. An application may use this
     * operation to minimize the storage of the {@code ArrayMap} instance.
     */
    public void trimToSize()
    {
        // Shrinks to exactly m_Size pairs; the next put therefore grows again.
        if (m_Table.length > m_Size * 2)
        {
            final Object[] newTable = Arrays.copyOf(m_Table, m_Size * 2);
            m_Table = newTable;
        }
    }

    /**
     * Returns an ordered view of the whole map. This class produces a list of the values contained in this map in the
     * order that the mappings appear in. This list is backed by this map, so any changes in the map is reflected in the
     * list, and vice-versa. The provided list also supports the set, remove, removeAll, retainAll and clear
     * operations, but does not support add operations on the list.
     * 
     * @return a list of the values.
     * @see #entryList()
     * @see #keyList()
     */
    public List<V> valueList()
    {
        return new ArrayValueList<V>(this);
    }

    @Override
    public Collection<V> values()
    {
        return new ArrayValueList<V>(this);
    }

    private void readObject(final ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // The default fields come straight from the stream, so the size must be non-negative and
        // fit in the table before any index arithmetic trusts it.
        if (m_Table == null || m_Size < 0 || m_Size * 2 > m_Table.length)
            throw new InvalidObjectException("Size is not compatible with array");
        // An odd-length table would leave a key slot without a value slot.
        if (m_Table.length % 2 != 0)
            throw new InvalidObjectException("Table does not contain keys and values");
    }

    /**
     * Live, index-based view of the keys. Removal removes whole mappings from the map; adding or
     * replacing keys is refused since it could break key uniqueness.
     */
    private static final class ArrayKeyList<K>
        extends AbstractList<K>
        implements List<K>, RandomAccess
    {
        private ArrayKeyList(final ArrayMap<K, ?> arrayMap)
        {
            super();
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
        }

        @Override
        public boolean add(final K o)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(final int index, final K element)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection<? extends K> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final int index, final Collection<? extends K> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear()
        {
            m_ArrayMap.clear();
        }

        @Override
        public boolean contains(final Object key)
        {
            return m_ArrayMap.containsKey(key);
        }

        @Override
        public boolean containsAll(final Collection<?> coll)
        {
            for (Object key : coll)
            {
                if (!contains(key))
                    return false;
            }
            return true;
        }

        @Override
        public K get(final int index)
        {
            return m_ArrayMap.getKeyAt(index);
        }

        @Override
        public int indexOf(final Object key)
        {
            return m_ArrayMap.indexOfKey(key);
        }

        @Override
        public boolean isEmpty()
        {
            return m_ArrayMap.isEmpty();
        }

        @Override
        public Iterator<K> iterator()
        {
            return new ArrayKeyIterator<K>(m_ArrayMap);
        }

        @Override
        public int lastIndexOf(final Object key)
        {
            // Keys are unique, so the first index is also the last.
            return indexOf(key);
        }

        @Override
        public K remove(final int index)
        {
            return m_ArrayMap.removeKeyAt(index);
        }

        @Override
        public boolean remove(final Object o)
        {
            final int index = indexOf(o);
            if (index >= 0)
                m_ArrayMap.removeAt(index);
            return (index >= 0);
        }

        @Override
        public boolean removeAll(final Collection<?> coll)
        {
            boolean changed = false;
            for (Object o : coll)
            {
                // remove is evaluated first so that every element is removed even after changed
                // becomes true.
                changed = remove(o) || changed;
            }
            return changed;
        }

        @Override
        public boolean retainAll(final Collection<?> coll)
        {
            boolean modified = false;
            // Walks backwards so that removing pair i does not shift the pairs still to be
            // visited.
            for (int i = m_ArrayMap.m_Size - 1; i >= 0; --i)
            {
                if (!coll.contains(m_ArrayMap.getKeyAt(i)))
                {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        public K set(final int index, final K element)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size()
        {
            return m_ArrayMap.size();
        }

        @Override
        public boolean equals(final Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof List))
                return false;

            final List<?> otherList = (List<?>) o;
            final int size = size();
            if (size != otherList.size())
                return false;

            // Index-based comparison when the other list allows cheap random access; otherwise
            // both lists are walked together with iterators.
            if (otherList instanceof RandomAccess && size != Integer.MAX_VALUE)
            {
                for (int i = 0; i < size; ++i)
                {
                    final K o1 = get(i);
                    final Object o2 = otherList.get(i);
                    if (o1 == null ? o2 != null : !o1.equals(o2))
                        return false;
                }
                return true;
            }
            else
            {
                Iterator<K> e1 = iterator();
                Iterator<?> e2 = otherList.iterator();
                while (e1.hasNext() && e2.hasNext())
                {
                    final K o1 = e1.next();
                    final Object o2 = e2.next();
                    if (!Objects.equals(o1, o2))
                        return false;
                }
                return !e1.hasNext() && !e2.hasNext();
            }
        }

        @Override
        public int hashCode()
        {
            final int size = size();
            int hashCode = 1;
            for (int i = 0; i < size; ++i)
            {
                final K e = get(i);
                // Same formula as List.hashCode, so equal lists from other implementations hash
                // alike.
                hashCode = 31 * hashCode + Objects.hashCode(e);
            }
            return hashCode;
        }

        private final ArrayMap<K, ?> m_ArrayMap;
    }

    /**
     * Iterator over the live map by position; it holds no snapshot, so changes to the map made
     * elsewhere during iteration shift what it returns.
     */
    private static final class ArrayKeyIterator<K>
        implements Iterator<K>
    {
        private ArrayKeyIterator(final ArrayMap<K, ?> arrayMap)
        {
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        @Override
        public boolean hasNext()
        {
            return (m_Index < m_ArrayMap.size());
        }

        @Override
        public K next()
        {
            if (m_Index < m_ArrayMap.m_Size)
            {
                final K key = m_ArrayMap.getKeyAt(m_Index);
                ++m_Index;
                return key;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove()
        {
            // Removes the pair last returned by next by stepping back, so the following pair, now
            // moved into that slot, is returned next. A second remove without next removes the
            // pair before it.
            if (m_Index > 0)
            {
                --m_Index;
                m_ArrayMap.removeAt(m_Index);
            }
            else
            {
                throw new IllegalStateException();
            }
        }

        private final ArrayMap<K, ?> m_ArrayMap;
        private int m_Index;
    }

    /**
     * Live view of values by position. Unlike the key view, set is allowed because replacing a
     * value cannot create a duplicate key; values may repeat.
     */
    private static final class ArrayValueList<V>
        extends AbstractList<V>
        implements List<V>, RandomAccess
    {
        private ArrayValueList(final ArrayMap<?, V> arrayMap)
        {
            super();
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
        }

        @Override
        public boolean add(final V o)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(final int index, final V element)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection<? extends V> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final int index, final Collection<? extends V> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear()
        {
            m_ArrayMap.clear();
        }

        @Override
        public boolean contains(final Object value)
        {
            return m_ArrayMap.containsValue(value);
        }

        @Override
        public boolean containsAll(final Collection<?> coll)
        {
            for (Object item : coll)
            {
                if (!m_ArrayMap.containsValue(item))
                    return false;
            }
            return true;
        }

        @Override
        public V get(final int index)
        {
            return m_ArrayMap.getValueAt(index);
        }

        @Override
        public int indexOf(final Object value)
        {
            return m_ArrayMap.indexOfValue(value);
        }

        @Override
        public boolean isEmpty()
        {
            return m_ArrayMap.isEmpty();
        }

        @Override
        public Iterator<V> iterator()
        {
            return new ArrayValueIterator<V>(m_ArrayMap);
        }

        @Override
        public int lastIndexOf(final Object value)
        {
            return m_ArrayMap.lastIndexOfValue(value);
        }

        @Override
        public V remove(final int index)
        {
            return m_ArrayMap.removeValueAt(index);
        }

        @Override
        public boolean remove(final Object o)
        {
            final int index = indexOf(o);
            if (index >= 0)
                m_ArrayMap.removeAt(index);
            return (index >= 0);
        }

        @Override
        public boolean removeAll(final Collection<?> coll)
        {
            boolean modified = false;
            for (Object o : coll)
            {
                // remove runs before the || so each element of coll is removed, once per
                // occurrence in coll.
                modified = remove(o) || modified;
            }
            return modified;
        }

        @Override
        public boolean retainAll(final Collection<?> coll)
        {
            boolean modified = false;
            // Backwards so removals do not shift unvisited positions.
            for (int i = m_ArrayMap.m_Size - 1; i >= 0; --i)
            {
                if (!coll.contains(m_ArrayMap.getValueAt(i)))
                {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        public V set(final int index, final V value)
        {
            return m_ArrayMap.setValueAt(index, value);
        }

        @Override
        public int size()
        {
            return m_ArrayMap.size();
        }

        @Override
        public boolean equals(final Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof List))
                return false;

            final List<?> otherList = (List<?>) o;
            final int size = size();
            if (size != otherList.size())
                return false;

            if (otherList instanceof RandomAccess && size != Integer.MAX_VALUE)
            {
                for (int i = 0; i < size; ++i)
                {
                    final V o1 = get(i);
                    final Object o2 = otherList.get(i);
                    if (!Objects.equals(o1, o2))
                        return false;
                }
                return true;
            }
            else
            {
                Iterator<V> e1 = iterator();
                Iterator<?> e2 = otherList.iterator();
                while (e1.hasNext() && e2.hasNext())
                {
                    final V o1 = e1.next();
                    final Object o2 = e2.next();
                    if (!Objects.equals(o1, o2))
                        return false;
                }
                return !e1.hasNext() && !e2.hasNext();
            }
        }

        @Override
        public int hashCode()
        {
            final int size = size();
            int hashCode = 1;
            for (int i = 0; i < size; ++i)
            {
                final V e = get(i);
                hashCode = 31 * hashCode + Objects.hashCode(e);
            }
            return hashCode;
        }

        private final ArrayMap<?, V> m_ArrayMap;
    }

    private static final class ArrayValueIterator<V>
        implements Iterator<V>
    {
        private ArrayValueIterator(final ArrayMap<?, V> arrayMap)
        {
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        @Override
        public boolean hasNext()
        {
            return (m_Index < m_ArrayMap.size());
        }

        @Override
        public V next()
        {
            if (m_Index < m_ArrayMap.m_Size)
            {
                final V value = m_ArrayMap.getValueAt(m_Index);
                ++m_Index;
                return value;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove()
        {
            if (m_Index > 0)
            {
                --m_Index;
                m_ArrayMap.removeAt(m_Index);
            }
            else
            {
                throw new IllegalStateException();
            }
        }

        private final ArrayMap<?, V> m_ArrayMap;
        private int m_Index;
    }

    /**
     * Live list of entries by position; get returns ArrayEntry objects tied to an index rather
     * than to a key.
     */
    private static final class ArrayEntryList<K, V>
        extends AbstractList<Map.Entry<K, V>>
        implements List<Map.Entry<K, V>>, RandomAccess
    {
        private ArrayEntryList(final ArrayMap<K, V> arrayMap)
        {
            super();
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
        }

        @Override
        public boolean add(final Map.Entry<K, V> o)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(final int index, final Map.Entry<K, V> element)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final Collection<? extends Map.Entry<K, V>> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(final int index, final Collection<? extends Map.Entry<K, V>> c)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear()
        {
            m_ArrayMap.clear();
        }

        @Override
        public boolean contains(final Object o)
        {
            if (o instanceof Map.Entry)
                return m_ArrayMap.containsEntry((Map.Entry<?, ?>) o);
            else
                return false;
        }

        @Override
        public boolean containsAll(final Collection<?> coll)
        {
            for (Object item : coll)
            {
                if (!contains(item))
                    return false;
            }
            return true;
        }

        @Override
        public Map.Entry<K, V> get(final int index)
        {
            return m_ArrayMap.getEntryAt(index);
        }

        @Override
        public int indexOf(final Object entry)
        {
            if (entry instanceof Map.Entry)
                return m_ArrayMap.indexOfEntry((Map.Entry<?, ?>) entry);
            else
                return -1;
        }

        @Override
        public boolean isEmpty()
        {
            return m_ArrayMap.isEmpty();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            return new ArrayEntryIterator<K, V>(m_ArrayMap);
        }

        @Override
        public int lastIndexOf(final Object key)
        {
            // Keys are unique and an entry match requires a key match, so at most one index can
            // match.
            return indexOf(key);
        }

        @Override
        public Map.Entry<K, V> remove(final int index)
        {
            return m_ArrayMap.removeEntryAt(index);
        }

        @Override
        public boolean remove(final Object entry)
        {
            if (entry instanceof Map.Entry)
            {
                final int index = m_ArrayMap.indexOfEntry((Map.Entry<?, ?>) entry);
                if (index >= 0)
                {
                    m_ArrayMap.removeAt(index);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean removeAll(final Collection<?> coll)
        {
            boolean modified = false;
            for (Object entry : coll)
            {
                modified = remove(entry) || modified;
            }
            return modified;
        }

        @Override
        public boolean retainAll(final Collection<?> coll)
        {
            boolean modified = false;
            for (int i = m_ArrayMap.m_Size - 1; i >= 0; --i)
            {
                // Each ArrayEntry is compared to coll's elements by key and value through its
                // equals.
                if (!coll.contains(m_ArrayMap.getEntryAt(i)))
                {
                    m_ArrayMap.removeAt(i);
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        public Map.Entry<K, V> set(final int index, final Map.Entry<K, V> element)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size()
        {
            return m_ArrayMap.size();
        }

        @Override
        public boolean equals(final Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof List))
                return false;

            final List<?> otherList = (List<?>) o;
            final int size = size();
            if (size != otherList.size())
                return false;

            if (otherList instanceof RandomAccess && size != Integer.MAX_VALUE)
            {
                for (int i = 0; i < size; ++i)
                {
                    final Map.Entry<K, V> o1 = get(i);
                    final Object o2 = otherList.get(i);
                    if (!Objects.equals(o1, o2))
                        return false;
                }
                return true;
            }
            else
            {
                Iterator<Map.Entry<K, V>> e1 = iterator();
                Iterator<?> e2 = otherList.iterator();
                while (e1.hasNext() && e2.hasNext())
                {
                    final Map.Entry<K, V> o1 = e1.next();
                    final Object o2 = e2.next();
                    if (!Objects.equals(o1, o2))
                        return false;
                }
                return !e1.hasNext() && !e2.hasNext();
            }
        }

        @Override
        public int hashCode()
        {
            final int size = size();
            int hashCode = 1;
            for (int i = 0; i < size; ++i)
            {
                final Map.Entry<K, V> e = get(i);
                hashCode = 31 * hashCode + Objects.hashCode(e);
            }
            return hashCode;
        }

        private final ArrayMap<K, V> m_ArrayMap;
    }

    private static final class ArrayEntryIterator<K, V>
        implements Iterator<Map.Entry<K, V>>
    {
        private ArrayEntryIterator(final ArrayMap<K, V> arrayMap)
        {
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            m_ArrayMap = arrayMap;
            m_Index = 0;
        }

        @Override
        public boolean hasNext()
        {
            return (m_Index < m_ArrayMap.size());
        }

        @Override
        public Map.Entry<K, V> next()
        {
            if (m_Index < m_ArrayMap.m_Size)
            {
                final Map.Entry<K, V> value = m_ArrayMap.getEntryAt(m_Index);
                ++m_Index;
                return value;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove()
        {
            // Same step-back removal as the other iterators, but with nothing to remove before
            // next this returns silently instead of throwing.
            if (m_Index > 0)
            {
                --m_Index;
                m_ArrayMap.removeAt(m_Index);
            }
        }

        private final ArrayMap<K, V> m_ArrayMap;
        private int m_Index;
    }

    /**
     * Entry that reads through the map at a fixed position. After pairs before it are removed or
     * the map shrinks, it reports whatever pair now occupies that position, or fails once the
     * position is past the end.
     */
    private static final class ArrayEntry<K, V>
        implements Map.Entry<K, V>
    {
        private ArrayEntry(final ArrayMap<K, V> arrayMap, final int index)
        {
            if (arrayMap == null)
                throw new NullPointerException("map is null");
            if (index < 0 || index >= arrayMap.m_Size)
                throw new IndexOutOfBoundsException();
            m_ArrayMap = arrayMap;
            m_Index = index;
        }

        @Override
        public K getKey()
        {
            // An index left beyond the current size is reported as an IllegalStateException, since
            // the entry, not the caller's argument, has become invalid.
            try
            {
                return m_ArrayMap.getKeyAt(m_Index);
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public V getValue()
        {
            try
            {
                return m_ArrayMap.getValueAt(m_Index);
            }
            catch (IndexOutOfBoundsException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public V setValue(final V value)
        {
            // Writes through to the map, so the new value is visible to get and to other views.
            return m_ArrayMap.setValueAt(m_Index, value);
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof Map.Entry))
                return false;
            final Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
            return Objects.equals(this.getKey(), that.getKey()) && Objects.equals(this.getValue(), that.getValue());
        }

        @Override
        public int hashCode()
        {
            // Key hash XOR value hash, the same formula as Map.Entry.hashCode, so these entries
            // match other entry implementations in hashed collections.
            return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
        }

        @Override
        public String toString()
        {
            return getKey() + "=" + getValue();
        }

        private final ArrayMap<K, V> m_ArrayMap;
        private final int m_Index;
    }

    /**
     * Presents a list view as a Set. Keys are unique, and so are entries because each holds a
     * distinct key, which is why the Set contract holds for keySet and entrySet.
     */
    private static final class AsSet<T>
        implements Set<T>
    {
        private AsSet(final Collection<T> collection)
        {
            super();
            if (collection == null)
                throw new NullPointerException("collection is null");
            m_Collection = collection;
        }

        @Override
        public int size()
        {
            return m_Collection.size();
        }

        @Override
        public boolean isEmpty()
        {
            return m_Collection.isEmpty();
        }

        @Override
        public boolean contains(final Object o)
        {
            return m_Collection.contains(o);
        }

        @Override
        public Iterator<T> iterator()
        {
            return m_Collection.iterator();
        }

        @Override
        public Object[] toArray()
        {
            return m_Collection.toArray();
        }

        @Override
        public <T1> T1[] toArray(final T1[] a)
        {
            return m_Collection.toArray(a);
        }

        @Override
        public boolean add(final T t)
        {
            return m_Collection.add(t);
        }

        @Override
        public boolean remove(final Object o)
        {
            return m_Collection.remove(o);
        }

        @Override
        public boolean containsAll(final Collection<?> c)
        {
            return m_Collection.containsAll(c);
        }

        @Override
        public boolean addAll(final Collection<? extends T> c)
        {
            return m_Collection.addAll(c);
        }

        @Override
        public boolean retainAll(final Collection<?> c)
        {
            return m_Collection.retainAll(c);
        }

        @Override
        public boolean removeAll(final Collection<?> c)
        {
            return m_Collection.removeAll(c);
        }

        @Override
        public void clear()
        {
            m_Collection.clear();
        }

        @Override
        public boolean equals(final Object obj)
        {
            // Compares by the Set contract: any set of the same size holding every element is
            // equal, whatever its order.
            if (obj == this)
                return true;
            if (!(obj instanceof Set))
                return false;
            final Set<?> other = (Set<?>) obj;
            return size() == other.size() && containsAll(other);
        }

        @Override
        public int hashCode()
        {
            int hashCode = 0;
            for (T e : m_Collection)
                hashCode += Objects.hashCode(e);
            return hashCode;
        }

        @Override
        public String toString()
        {
            return m_Collection.toString();
        }

        private final Collection<T> m_Collection;
    }

    private static final long serialVersionUID = 1958524145339051193L;

    /**
     * The default capacity for an instance of {@code ArrayMap}.
     */
    public static final int DEFAULT_CAPACITY = 5;

    /**
     * Flat storage of pairs: key of pair i at 2*i, value at 2*i+1. Only the first m_Size pairs are
     * live; every slot from m_Size*2 to the end is kept null so that removed keys and values are
     * not retained.
     */
    private Object[] m_Table;
    /**
     * Number of live pairs, never more than m_Table.length / 2; readObject rejects streams that
     * break this.
     */
    private int m_Size;
}
