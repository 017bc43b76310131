package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Stores the data of a single table within an input data set
 */
public class Table
{
    private final String name;
    /**
     * LinkedHashMap keeps rows in insertion order, and getRows and the cached query IDs rely on
     * that order.
     */
    private final LinkedHashMap<String, Row> rowsById;

    /**
     * Creates a new table with the given name
     */
    public Table(final String name)
    {
        this.name = name;
        this.rowsById = new LinkedHashMap<String, Row>();
    }

    /**
     * Returns the name of the table
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Adds a new row with the given id to this table. There must not already exist a Row with the given id in this table.
     */
    public Row addNewRow(final String id, final String originalId)
    {
        if (rowsById.containsKey(id))
        {
            throw new DataParserException("Row '" + id + "' already exists in table '" + name + "'.");
        }

        Row r = new Row(id, originalId, this);
        rowsById.put(id, r);
        return r;
    }

    /**
     * Adopts an existing row and repoints its table, so a row added from another table no longer
     * reports that table. A duplicate ID throws without changing the row.
     */
    public Row addRow(final Row r)
    {
        if (rowsById.containsKey(r.getId()))
        {
            throw new DataParserException("Row '" + r.getId() + "' already exists in table '" + name + "'.");
        }

        rowsById.put(r.getId(), r);
        r.setTable(this);

        return r;
    }

    /**
     * Returns a collection of rows contained within this table
     */
    public Collection<Row> getRows()
    {
        return rowsById.values();
    }

    /**
     * Returns the row with the given identifier within this table.
     */
    public Row getRow(final String id)
    {
        return rowsById.get(id);
    }
}
