/*
 * Holds one record of a Table: an ID, an optional original ID, named fields and named links to
 * rows in another table. Fields and links are each unique by name within a row, and a duplicate
 * name raises DataParserException. The owning table can be reassigned within the package, as
 * Table.addRow does when a row is copied into another table.
 */
package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Row
{
    private final String id;
    /**
     * Null when the row has no separate original ID; getOriginalId then falls back to id.
     */
    private final String originalId;
    private final HashMap<String, Field> fieldsByName;
    private final Map<String, Link> linksByName;

    /**
     * Not final, because Table.addRow moves the row to the table it is added to.
     */
    private Table table;

    Row(final String id, final String originalId, final Table table)
    {
        this.id = id;
        this.originalId = originalId;
        this.table = table;
        this.fieldsByName = new HashMap<String, Field>();
        this.linksByName = new HashMap<String, Link>();
    }

    public Table getTable()
    {
        return table;
    }

    void setTable(final Table t)
    {
        this.table = t;
    }

    public Field addNewField(final String name, final Object value)
    {
        if (fieldsByName.containsKey(name))
        {
            // The message reads the table's name, so the row must belong to a table.
            throw new DataParserException("Field with name '" + name + "' already exists in row '" + id + "' of table '" + table.getName() + "'.");
        }

        Field f = new Field(name, value);
        fieldsByName.put(name, f);

        return f;
    }

    public Link addNewLink(final String name, final String target)
    {
        if (linksByName.containsKey(name))
        {
            throw new DataParserException("Link with name '" + name + "' already exists in row '" + id + "' of table '" + table.getName() + "'.");
        }

        // The link keeps a back-reference to this row, reachable through getRow.
        Link l = new Link(name, target, this);
        linksByName.put(name, l);

        return l;
    }

    public String getId()
    {
        return id;
    }

    public boolean hasOriginalId()
    {
        return originalId != null;
    }

    public String getOriginalId()
    {
        return originalId != null ? originalId : id;
    }

    public Collection<Field> getFields()
    {
        // A live view of the HashMap values, in no fixed order.
        return fieldsByName.values();
    }

    public Collection<Link> getLinks()
    {
        return linksByName.values();
    }

    public Field getField(final String name)
    {
        return fieldsByName.get(name);
    }

    public Link getLink(final String name)
    {
        return linksByName.get(name);
    }
}
