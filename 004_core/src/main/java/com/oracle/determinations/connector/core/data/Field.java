/*
 * Holds one immutable name and value pair; the package-private constructor means only this package
 * creates fields.
 */
package com.oracle.determinations.connector.core.data;

/**
 * A named value in a row of a table.
 */
public class Field
{
    private final String name;
    private final Object value;

    Field(final String name, final Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
