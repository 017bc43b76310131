/*
 * Records one expected SQL call (kind, text and parameters) together with the column names and
 * rows it should answer with, and checks an actual call against it. withColumns and withRow return
 * the same object, so they can be chained onto the result of MockSQLContext.expectSelect.
 */
package com.oracle.determinations.util.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages the expectations for a single SQL call.
 */
public class MockSQLExpect {
    public final String kind;
    public final String sql;
    public final Object[] params;
    public String[] resultSetColumns;
    public final List<Object[]> resultSetRows = new ArrayList<Object[]>();

    public MockSQLExpect(String kind, String sql, Object[] params) {
        this.kind = kind;
        this.sql = sql;
        this.params = params;
    }

    /**
     * Kind and sql must be exactly equal, and the parameters must have the same count and match
     * pairwise. For example, expected [1, null] matches actual [1, null] but not [1] or [1, "x"].
     */
    public void assertMatch(String kind, String sql, Object[] params) {
        if (!kind.equals(this.kind))
            throw new RuntimeException("Expected SQL " + this.kind + " was " + kind);
        if (!sql.equals(this.sql)) {
            System.out.println(sql);
            throw new RuntimeException("Expected SQL " + this.sql + " was " + sql);
        }
        boolean matches = true;
        if (this.params.length == params.length) {
            for (int idx = 0; idx < this.params.length; idx++) {
                if (!parameterMatch(this.params[idx], params[idx])) {
                    matches = false;
                    break;
                }
            }
        } else {
            matches = false;
        }
        if (!matches) {
            throw new RuntimeException("Expected SQL parameters " + Arrays.toString(this.params) + " was " + Arrays.toString(params));
        }
    }
    
    /**
     * Null matches only null; otherwise equals decides, so an expected Integer 1 does not match an
     * actual Long 1L.
     */
    private static boolean parameterMatch(Object expected, Object actual) {
        if (expected == null && actual == null)
            return true;
        if (expected == null || actual == null)
            return false;
        return expected.equals(actual);
    }

    public MockSQLExpect withColumns(String... names) {
        this.resultSetColumns = names;
        return this;
    }

    /**
     * Each call appends one row, and rows keep the order of the calls.
     */
    public MockSQLExpect withRow(Object... params) {
        this.resultSetRows.add(params);
        return this;
    }
}
