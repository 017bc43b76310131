/*
 * A HashMap from String keys to String values that refuses null keys. Its Object-typed lookups and
 * removals also refuse any argument that is not a String. Each Object-typed method checks its
 * argument with instanceof and then defers to HashMap, while the String-typed overloads pass
 * straight through. Bulk copies from a map that is not a StringMap run assertStringKeys over every
 * entry before HashMap copies anything.
 */
package com.oracle.determinations.util.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * String map assumes that the all entries to the map are String values; this extension also by-passes the normal type erasure
 * that goes on typical maps so that dynamic type checks are only performed prior to being passed forward.
 */
@Deprecated
public final class StringMap extends HashMap<String, String> implements Serializable {
  private static final long serialVersionUID = -6093735449190665175L;
  
  public StringMap() {
    super();
  }

  public StringMap(final int initialCapacity) {
    super(initialCapacity);
  }

  public StringMap(final Map<? extends String, ? extends String> m) {
    // Keys are checked before the HashMap copy starts, so a map with a null key throws before any
    // entry is stored.
    super(assertStringKeys(m));
  }

  public boolean containsKey(final Object key) {
    // A null key also fails this instanceof test, so containsKey(null) called through an Object
    // reference throws instead of returning false.
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("Key is not a string");
    }
    
    return super.containsKey(key);
  }

  public boolean containsKey(final String key) {
    return super.containsKey(key);
  }

  public boolean containsValue(final String value) {
    return super.containsValue(value);
  }
  
  public boolean containsValue(final Object value) {
    if (!(value instanceof String)) {
      throw new IllegalArgumentException("value is not a string");
    }
    
    return super.containsValue(value);
  }

  public String get(final String key) {
    return super.get(key);
  }

  public String get(final Object key) {
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("key is not a string");
    }
    
    return super.get(key);
  }

  public String put(final String key, final String value) {
    // Only the key is checked; a null value is stored like any other.
    if (key == null) {
      throw new IllegalArgumentException("key is not a string");
    }
    
    return super.put(key, value);
  }

  public String remove(String key) {
    return super.remove(key);
  }

  public String remove(final Object key) {
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("key is not a string");
    }
    
    return super.remove(key);
  }

  public void putAll(StringMap m) {
    super.putAll(m);
  }

  public void putAll(final Map<? extends String, ? extends String> m) {
    // A StringMap source is copied without the per-entry check.
    if (!(m instanceof StringMap)) {
      assertStringKeys(m);
    }
    
    super.putAll(m);
  }

  /**
   * Walks every entry and returns m unchanged, so it can be used inline as a constructor argument;
   * the first null key found ends the walk, with its value in the message.
   */
  private static Map<? extends String, ? extends String> assertStringKeys(final Map<? extends String, ? extends String> m) {
    // reject any entry with a null key
    for (Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
      String key = entry.getKey();
      String val = entry.getValue();
      
      if (key == null) {
        throw new IllegalArgumentException("key is null for value " + val);
      }
    }
    
    return m;
  }
}
