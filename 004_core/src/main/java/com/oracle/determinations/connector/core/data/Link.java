package com.oracle.determinations.connector.core.data;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines a named container of rows in another table
 */
public class Link
{
    /**
     * Links are only created through Row.addNewLink, which sets the owning row.
     */
    private final String name;
    private final String target;
    private final List<String> references;
    private final Row row;

    Link(final String name, final String target, final Row row)
    {
        this.name = name;
        this.target = target;
        this.row = row;
        this.references = new LinkedList<String>();
    }

    /**
     * Returns the row that defines this link
     */
    public Row getRow()
    {
        return row;
    }

    /**
     * Returns the name of the link.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name of the target table
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * Adds a new reference to a row within the target table
     */
    public void addRef(final String ref)
    {
        // References may repeat and are kept in the order added; the list is returned live and can
        // be changed by callers.
        references.add(ref);
    }

    /**
     * Returns the references to rows within the target table
     */
    public List<String> getReferences()
    {
        return references;
    }
}
