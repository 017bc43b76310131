/*
 * Stand-in for the rules engine host: a value that changes over time (plain: only the type is used).
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;
import java.util.ArrayList;
import java.util.List;

public class TemporalValue
{
    private final Object initialValue;

    public TemporalValue(Object initialValue)
    {
        this.initialValue = initialValue;
    }

    @Override
    public String toString()
    {
        return "temporal value from " + initialValue;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private final List<ChangePoint> changePoints = new ArrayList<ChangePoint>();

    /** A value that is initialValue until the first change point, then the value of each change point from its date. */
    public TemporalValue(Object initialValue, List<ChangePoint> changePoints)
    {
        this(initialValue);
        this.changePoints.addAll(changePoints);
    }

    /** The number of values: the initial one and one per change point. */
    public int size()
    {
        return changePoints.size() + 1;
    }

    public Object getValue(int index)
    {
        return index == 0 ? initialValue : changePoints.get(index - 1).getValue();
    }

    /** The date value index holds from (null for the initial value). */
    public YearMonthDay getDate(int index)
    {
        return index == 0 ? null : changePoints.get(index - 1).getDate();
    }
}
