/*
 * Stands in for the CRM's data store behind its SOAP service: tables of objects kept in memory. An object
 * is a map of field name to value, where a value is a string, a nested object (map) or a list of objects
 * (each list element also has an ID). Every object gets an ID and CreatedTime/UpdatedTime stamps. A table
 * may declare reverse links: a virtual list of the objects of another table whose key field holds this
 * object's ID (e.g. the incidents of a contact).
 */
package com.oracle.determinations.stubs.crmsoap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmStore
{
    public static final String ID = "ID";
    public static final String CREATED_TIME = "CreatedTime";
    public static final String UPDATED_TIME = "UpdatedTime";

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A virtual list of the objects of targetTable whose keyField holds the ID of the source object. */
    public static final class ReverseLink
    {
        public final String targetTable;
        public final String keyField;

        ReverseLink(String targetTable, String keyField)
        {
            this.targetTable = targetTable;
            this.keyField = keyField;
        }
    }

    private final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Map<String, ReverseLink>> links = new HashMap<>();
    private long nextId = 1000;
    private long lastStamp;

    /**
     * Reads a seed file: {"tables": {"Contact": [{...}, ...], ...}, "links": {"Contact": {"Incidents":
     * {"table": "Incident", "key": "PrimaryContact"}}}}. JSON objects become nested objects, arrays lists,
     * booleans "1"/"0" and other values their text.
     */
    public synchronized void load(InputStream seed) throws IOException
    {
        JSONObject json = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        JSONObject seedTables = json.optJSONObject("tables");
        if (seedTables != null)
        {
            for (String table : seedTables.keySet())
            {
                JSONArray rows = seedTables.getJSONArray(table);
                table(table);
                for (int i = 0; i < rows.length(); i++)
                {
                    Map<String, Object> obj = toObject(rows.getJSONObject(i));
                    stamp(obj, true);
                    String id = (String) obj.get(ID);
                    if (id == null)
                    {
                        obj.put(ID, id = newId());
                    }
                    else
                    {
                        nextId = Math.max(nextId, Long.parseLong(id) + 1);
                    }
                    table(table).put(id, obj);
                }
            }
        }
        JSONObject seedLinks = json.optJSONObject("links");
        if (seedLinks != null)
        {
            for (String table : seedLinks.keySet())
            {
                JSONObject tableLinks = seedLinks.getJSONObject(table);
                for (String name : tableLinks.keySet())
                {
                    JSONObject link = tableLinks.getJSONObject(name);
                    links.computeIfAbsent(table, t -> new HashMap<>()).put(name, new ReverseLink(link.getString("table"), link.getString("key")));
                }
            }
        }
    }

    private Map<String, Object> toObject(JSONObject json)
    {
        Map<String, Object> obj = new LinkedHashMap<>();
        for (String key : json.keySet())
        {
            Object value = json.get(key);
            if (value instanceof JSONObject)
            {
                obj.put(key, toObject((JSONObject) value));
            }
            else if (value instanceof JSONArray)
            {
                List<Map<String, Object>> list = new ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++)
                {
                    Map<String, Object> element = toObject(array.getJSONObject(i));
                    if (!element.containsKey(ID))
                    {
                        element.put(ID, newId());
                    }
                    stamp(element, true);
                    list.add(element);
                }
                obj.put(key, list);
            }
            else if (value instanceof Boolean)
            {
                obj.put(key, ((Boolean) value) ? "1" : "0");
            }
            else if (value != JSONObject.NULL)
            {
                obj.put(key, value.toString());
            }
        }
        return obj;
    }

    private LinkedHashMap<String, Map<String, Object>> table(String name)
    {
        return tables.computeIfAbsent(name, t -> new LinkedHashMap<>());
    }

    public synchronized boolean hasTable(String name)
    {
        return tables.containsKey(name) || links.containsKey(name);
    }

    /** A new ID, unique over all tables and lists. */
    public synchronized String newId()
    {
        return Long.toString(nextId++);
    }

    /** Sets UpdatedTime (and CreatedTime when asked) to a stamp later than any given before. */
    public synchronized void stamp(Map<String, Object> obj, boolean created)
    {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        String stamp = STAMP.format(Instant.ofEpochMilli(lastStamp));
        if (created && !obj.containsKey(CREATED_TIME))
        {
            obj.put(CREATED_TIME, stamp);
        }
        obj.put(UPDATED_TIME, stamp);
    }

    /** Adds a new, empty object with a new ID to the table. */
    public synchronized Map<String, Object> create(String table)
    {
        Map<String, Object> obj = new LinkedHashMap<>();
        String id = newId();
        obj.put(ID, id);
        stamp(obj, true);
        table(table).put(id, obj);
        return obj;
    }

    /** A new element for a list of an object. */
    public synchronized Map<String, Object> newListElement()
    {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put(ID, newId());
        stamp(element, true);
        return element;
    }

    public synchronized Map<String, Object> get(String table, String id)
    {
        LinkedHashMap<String, Map<String, Object>> rows = tables.get(table);
        return rows == null ? null : rows.get(id);
    }

    /** Removes the object; false when there is none with that ID. */
    public synchronized boolean destroy(String table, String id)
    {
        LinkedHashMap<String, Map<String, Object>> rows = tables.get(table);
        return rows != null && rows.remove(id) != null;
    }

    /** The objects of the table, in the order they were added. */
    public synchronized List<Map<String, Object>> objects(String table)
    {
        LinkedHashMap<String, Map<String, Object>> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    public synchronized ReverseLink getLink(String table, String name)
    {
        Map<String, ReverseLink> tableLinks = links.get(table);
        return tableLinks == null ? null : tableLinks.get(name);
    }

    public synchronized Collection<String> getLinkNames(String table)
    {
        Map<String, ReverseLink> tableLinks = links.get(table);
        return tableLinks == null ? new ArrayList<>() : tableLinks.keySet();
    }

    /** The objects the reverse link of the object names. */
    public synchronized List<Map<String, Object>> linkedObjects(ReverseLink link, Map<String, Object> source)
    {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> obj : objects(link.targetTable))
        {
            if (source.get(ID).equals(obj.get(link.keyField)))
            {
                found.add(obj);
            }
        }
        return found;
    }
}
