/*
 * Holds a mutable map of settings whose values are Strings, Lists of values, or Lists of key/value
 * maps, and wraps the extended reader and writer for loading and saving. Loading replaces the
 * whole map rather than merging into it, so combine is the way to layer one set over another. The
 * typed getters all go through getString, which reads the first element when a value is a list.
 */
package com.oracle.determinations.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OPAExtendedProperties implements Serializable
{
    /**
     * load and loadFrom replace this map outright, so views taken earlier from
     * unmodifiableProperties keep showing the old map.
     */
    private Map<String, Object> mProperties;

    public OPAExtendedProperties()
    {
        mProperties = new HashMap<String, Object>();
    }

    public void load(InputStream stream, String encoding) throws IOException
    {
        mProperties = ExtendedPropertiesReader.read(stream, encoding);
    }

    /**
     * Always writes UTF-8 and turns any IOException into an unchecked RuntimeException. The stream
     * is left open.
     */
    public void saveTo(OutputStream stream)
    {
        try
        {
            ExtendedPropertiesWriter.writeTo(stream, "UTF-8", mProperties);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies only the top-level map. List values are shared, so later addProperty calls on a key
     * that already holds a list show up in earlier copies.
     */
    public Map<String, Object> getMap()
    {
        return new HashMap<String, Object>(mProperties);
    }

    public boolean containsKey(String key)
    {
        return mProperties.containsKey(key);
    }

    public void put(String key, Object value)
    {
        mProperties.put(key, value);
    }

    /**
     * Same effect as put: replaces any existing value, including a list.
     */
    public void setProperty(String key, Object value)
    {
        mProperties.put(key, value);
    }

    /**
     * Unlike put, this keeps earlier values. The first add stores the value itself, the second
     * wraps both in a list, and later ones append, so adding 1, 2, 3 under one key ends as [1, 2,
     * 3].
     */
    public void addProperty(String key, Object value)
    {
        if (mProperties.containsKey(key))
        {
            Object existing = mProperties.get(key);
            List<Object> items;
            if (existing instanceof List)
            {
                items = (List<Object>) existing;
            }
            else
            {
                items = new ArrayList<Object>(3);
                items.add(existing);
                mProperties.put(key, items);
            }
            items.add(value);
        }
        else
        {
            put(key, value);
        }
    }

    /**
     * Returns the default only when the key is absent. A key mapped to null yields the text
     * "null". A list yields its first element and fails on an empty list.
     */
    public String getString(String key, String defaultValue)
    {
        if (!mProperties.containsKey(key))
        {
            return defaultValue;
        }
        Object v = mProperties.get(key);
        if (v instanceof List)
        {
            List<String> lv = (List<String>) v;
            return String.valueOf(lv.get(0));
        }
        return String.valueOf(v);
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String v = getString(key);
        if (v == null)
        {
            return defaultValue;
        }
        // Only the exact strings "true" and "1" count as true. "TRUE" or "yes" give false, not the
        // default.
        return v.equals("true") || v.equals("1");
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public int getInt(String key, int defaultValue)
    {
        String v = getString(key);
        if (v == null)
        {
            return defaultValue;
        }
        // Non-numeric text throws NumberFormatException instead of falling back to the default.
        return Integer.parseInt(v);
    }

    public int getInt(String key)
    {
        String v = getString(key);
        if (v == null)
        {
            return 0;
        }
        return Integer.parseInt(v);
    }

    public Object get(String key)
    {
        return mProperties.get(key);
    }

    /**
     * Returns null for an absent key, every element for a list, and otherwise a one-element array
     * of the value's text.
     */
    public String[] getStringArray(String key)
    {
        if (!mProperties.containsKey(key))
        {
            return null;
        }
        Object v = mProperties.get(key);
        if (v instanceof List)
        {
            List<String> lv = (List<String>) v;

            String[] result = new String[lv.size()];
            return lv.toArray(result);
        }
        return new String[]{String.valueOf(v)};
    }

    /**
     * Appends a map with the entries "key" and "value" to the list under collectionName, creating
     * a list of capacity 3 the first time. An existing non-null value there must already be such a
     * list.
     */
    public void add(String collectionName, String key, String value)
    {
        HashMap<String, String> kvp = new HashMap<String, String>();
        kvp.put("key", key);
        kvp.put("value", value);

        if (mProperties.get(collectionName) != null)
        {
            List<HashMap<String, String>> collection = (List<HashMap<String, String>>)mProperties.get(collectionName);
            collection.add(kvp);
        }
        else
        {
            List<HashMap<String, String>> collection = new ArrayList<HashMap<String, String>>(3);
            collection.add(kvp);
            mProperties.put(collectionName, collection);
        }
    }

    /**
     * Same as unmodifiableProperties: a read-only view backed by the live map, so later put calls
     * show through it.
     */
    public static Map<String, Object> UmodifiableProperties(OPAExtendedProperties properties)
    {
        return Collections.unmodifiableMap(properties.mProperties);
    }

    public static Map<String, Object> unmodifiableProperties(OPAExtendedProperties properties)
    {
        return Collections.unmodifiableMap(properties.mProperties);
    }

    /**
     * Builds a new instance from UTF-8 input and wraps any failure in a RuntimeException with an
     * "Error loading properties" message. It always closes the stream and ignores errors from
     * close.
     */
    public static OPAExtendedProperties loadFrom(InputStream inStr)
    {
        try
        {
            OPAExtendedProperties properties = new OPAExtendedProperties();
            properties.mProperties = ExtendedPropertiesReader.read(inStr, "UTF-8");
            return properties;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Error loading properties: " + ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (inStr != null) inStr.close();
            }
            catch (Exception e)
            {}
        }
    }
    
    /**
     * Copies every entry across and overwrites existing keys whole. Lists are not merged, and
     * value objects are shared rather than copied.
     */
    public void combine(OPAExtendedProperties extraProps)
    {
        for (Map.Entry<String, Object> entry : extraProps.mProperties.entrySet()) 
        {
            String key = entry.getKey();
            Object val = entry.getValue();
            mProperties.put(key, val);
        }
    }
    
    public void combine(Map<String, Object> extraProps)
    {
        for (Map.Entry<String, Object> entry : extraProps.entrySet()) 
        {
            mProperties.put(entry.getKey(), entry.getValue());
        }
    }

    public int size()
    {
        return mProperties.size();
    }

    /**
     * Iterates the live key set rather than a copy.
     */
    public Iterator<String> getKeys()
    {
        return mProperties.keySet().iterator();
    }

    private static final long serialVersionUID = -4891194978762895677L;
}
