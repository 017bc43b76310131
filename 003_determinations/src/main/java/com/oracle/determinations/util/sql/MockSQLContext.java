/*
 * Stands in for SQLContext in tests by checking each select against a queue of expectations
 * registered through expectSelect. Each call takes the oldest expectation, which must match the
 * call's kind, sql and parameters, and answers with a MockSQLResultSet built from it.
 */
package com.oracle.determinations.util.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MockSQLContext extends SQLContext {
    private ArrayList<MockSQLExpect> expectations = new ArrayList<MockSQLExpect>();

    public MockSQLContext() {
        super(null); // Don't need a real connection.
    }

    public MockSQLExpect expectSelect(String sql, Object... params) {
        MockSQLExpect expect = new MockSQLExpect("select", sql, params);
        this.expectations.add(expect);
        return expect;
    }
    
    private MockSQLExpect validate(String kind, String sql, Object... params) {
        if (this.expectations.size() == 0) {
            System.out.println(sql);
            throw new RuntimeException("Unexpected sql");
        }
        // Expectations are used first-in first-out, so calls must come in the order they were
        // registered; a call with none left prints its sql and fails.
        MockSQLExpect expect = this.expectations.remove(0);
        expect.assertMatch(kind, sql, params);
        return expect;
    }

    @Override
    public ResultSet select(String sql, Object... params) throws SQLException {
        MockSQLExpect expect = this.validate("select", sql, params);
        return new MockSQLResultSet(expect);
    }
}
