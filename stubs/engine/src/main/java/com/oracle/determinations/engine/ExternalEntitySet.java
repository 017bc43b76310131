/*
 * Stand-in for the rules engine host: the result of a query for instances of an external entity, i.e.
 * the identifying values of the instances found and whether the set is complete.
 */
package com.oracle.determinations.engine;

public class ExternalEntitySet
{
    private final Object completeness;
    private final String[] identifyingValues;

    public ExternalEntitySet(Object completeness, String[] identifyingValues)
    {
        this.completeness = completeness;
        this.identifyingValues = identifyingValues;
    }

    public Object getCompleteness()
    {
        return completeness;
    }

    public String[] getIdentifyingValues()
    {
        return identifyingValues;
    }
}
