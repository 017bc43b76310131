/*
 * Collects column assignments and an optional where clause, then builds one UPDATE statement and
 * runs it through SQLContext.update. Column values and where arguments share one list, so columns
 * must all be added before where is called. That keeps the list in the order of the placeholders:
 * SET values first, then where arguments.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.Optional;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs an UPDATE of a table from a set of columns and an optional where clause.
 */
public class SQLUpdate {
    private final String tableName;
    private final List<String> columns = new ArrayList<String>();
    private final List<Object> args = new ArrayList<Object>();
    private String where = null;
    
    public SQLUpdate(String tableName) {
        this.tableName = tableName;
    }
    
    /**
     * A null Optional skips the column entirely, while an Optional that holds null still sets the
     * column to null.
     */
    public <T> SQLUpdate optColumn(String columnName, Optional<T> optionalValue) {
        if (this.where != null)
            throw new IllegalStateException("Can't call withColumn() after where()");
        if (optionalValue != null) {
            this.columns.add(columnName);
            this.args.add(optionalValue.value);
        }
        return this;
    }
    
    public SQLUpdate addColumn(String columnName, Object value) {
        if (this.where != null)
            throw new IllegalStateException("Can't call withColumn() after where()");
        this.columns.add(columnName);
        this.args.add(value);
        return this;
    }
    
    /**
     * Calling where again replaces the clause but keeps appending arguments.
     */
    public SQLUpdate where(String whereClause, Object... args) {
        this.where = whereClause;
        for (Object arg : args)
            this.args.add(arg);
        return this;
    }
    
    /**
     * With columns a and b, table t and where "id=?", this builds "UPDATE t SET a=?,b=? WHERE
     * id=?". With no columns the SET list stays empty.
     */
    public int execute(SQLContext ctx) throws SQLException {
        String sql = "UPDATE " + this.tableName + " SET ";
        for (int i = 0; i < this.columns.size(); i++) {
            if (i != 0) sql += ",";
            sql += this.columns.get(i) + "=?";
        }
        if (this.where != null)
            sql += " WHERE " + this.where;
        return ctx.update(sql, this.args.toArray());
    }
}
