// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * Stand-in for a change point of a temporal value: from this date on, the value holds.
 */
public class ChangePoint {
    private final YearMonthDay date;
    private final Object value;

    public ChangePoint(YearMonthDay date, Object value) {
        this.date = date;
        this.value = value;
    }

    public YearMonthDay getDate() {
        return date;
    }

    public Object getValue() {
        return value;
    }
}
