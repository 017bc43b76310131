package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores the input data for a determination from an external system
 */
public class InputData
{
    /**
     * Property names and table names are each unique; adding a property again replaces its value,
     * but adding a duplicate table throws.
     */
    private final HashMap<String, String> properties = new HashMap<String, String>();
    private final HashMap<String, Table> tablesByName = new HashMap<String, Table>();

    /**
     * Adds a new property to the input data
     */
    public void addProperty(final String propertyName, final String propertyValue)
    {
        properties.put(propertyName, propertyValue);
    }

    /**
     * Returns the value of the given property
     */
    public String getProperty(final String propertyName)
    {
        return properties.get(propertyName);
    }

    /**
     * Returns the collection of input data properties.
     *
     * @return an unmodifiable name / value collection of properties.
     */
    public Map<String, String> getProperties()
    {
        // The view is read-only but live, so properties added later are visible through it.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Adds a new table with the given name. The table must not already exist within the input data
     */
    public Table addTable(final String tableName)
    {
        return addTable(new Table(tableName));
    }

    /**
     * Adds a table to the input data
     */
    public Table addTable(final Table table)
    {
        // A duplicate table name throws DataParserException and leaves the existing table in
        // place.
        if (tablesByName.containsKey(table.getName()))
        {
            throw new DataParserException("Table '" + table.getName() + "' already exists.");
        }

        tablesByName.put(table.getName(), table);
        return table;
    }

    /**
     * Returns the table with the given name
     */
    public Table getTable(final String name)
    {
        return tablesByName.get(name);
    }

    /**
     * Returns a collection of tables contained within the input data
     */
    public Collection<Table> getTables()
    {
        // The values are returned live from the backing map, with no order guaranteed.
        return tablesByName.values();
    }
}
