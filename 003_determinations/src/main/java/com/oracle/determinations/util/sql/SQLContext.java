/*
 * Wraps one JDBC connection and runs parameterised statements on it, registering the statements
 * and result sets it opens so that close releases them, and the connection too when autoClose is
 * set. Every query method goes through prepareStatement, which expands array parameters into lists
 * of placeholders and binds each value according to its Java type. Transactions are driven by the
 * connection's auto-commit flag: delayCommit turns it off, and commit or rollback turn it back on.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.CharBufferReader;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Manages the query execution context.
 */
public class SQLContext implements AutoCloseable {
    private final Connection connection;
    /**
     * Resources to release on close, in the order they were registered.
     */
    private final ArrayList<AutoCloseable> objects = new ArrayList<AutoCloseable>();

    public SQLContext(java.sql.Connection connection) {
        this(connection, true);
    }

    public SQLContext(java.sql.Connection connection, boolean autoClose) {
        this.connection = connection;
        if (autoClose) {
            autoClose(connection);
        }
    }

    public java.sql.Connection getConnection() {
        return this.connection;
    }

    /**
     * Starts a transaction by turning auto-commit off; it throws if auto-commit is already off, so
     * transactions cannot nest.
     */
    public void delayCommit() throws SQLException {
        if (!this.connection.getAutoCommit())
            throw new IllegalStateException("A transaction is already in progress");
        connection.setAutoCommit(false);
    }

    /**
     * Commits, then turns auto-commit back on to end the transaction; it throws if no transaction
     * was started with delayCommit.
     */
    public void commit() throws SQLException {
        if (this.connection.getAutoCommit())
            throw new IllegalStateException("No transaction is in progress");
        connection.commit();
        connection.setAutoCommit(true);
    }

    /**
     * Same rule as commit, but discards the transaction's changes.
     */
    public void rollback() throws SQLException {
        if (this.connection.getAutoCommit())
            throw new IllegalStateException("No transaction is in progress");
        connection.rollback();
        connection.setAutoCommit(true);
    }

    @Override
    public void close() {
        if (!this.objects.isEmpty()) {
            // Reversing puts the most recently registered objects first, so result sets close
            // before their statements and an auto-closed connection closes last. Clearing the list
            // afterwards makes a second close do nothing.
            Collections.reverse(objects);
            AutoCloseable[] closeables = objects.toArray(new AutoCloseable[objects.size()]);
            DataSourceUtil.close(closeables);
            objects.clear();
        }
    }

    /**
     * Returns its argument so the call can wrap an expression, as select does with executeQuery.
     */
    public <T extends AutoCloseable> T autoClose(T obj) {
        this.objects.add(obj);
        return obj;
    }

    /**
     * Appends each element of params to outParamList and returns one placeholder for each element;
     * for example, [7, 8, 9] gives "(?,?,?)". params must not be empty, because params[0] is read
     * without a check.
     */
    private String buildArrayTemplate(Object[] params, List<Object> outParamList) {
        String template = "(?";
        outParamList.add(params[0]);
        for (int i = 1; i < params.length; i++) {
            template += ",?";
            outParamList.add(params[i]);
        }
        template += ")";
        return template;
    }

    private PreparedStatement prepareStatement(String sql, String[] returnedFields, Object[] params) throws SQLException {
        // Flatten the params, expanding each array parameter into a parenthesised list of placeholders in the sql.
        List<Object> flattened = new ArrayList<Object>();
        // Before each pass, pos marks the placeholder for params[i], or is -1 when the sql has no
        // placeholders left.
        int pos = sql.indexOf('?');
        for (int i = 0; i < params.length; i++) {
            if (pos == -1)
                throw new IllegalArgumentException("too many parameters passed to query");
            if (params[i] instanceof Object[]) {
                Object[] array = (Object[])params[i];
                if (array.length == 0) {
                    throw new IllegalArgumentException("cannot substitute an empty array");
                }
                String replacementTemplate;
                // A nested array is taken as a list of tuples: [[1,2],[3,4]] replaces the ? with
                // "(?,?),(?,?)" and flattens to 1, 2, 3, 4. Only the first element is tested, so
                // every element must then be an Object[].
                if (array[0] instanceof Object[]) {
                    replacementTemplate = buildArrayTemplate((Object[])array[0], flattened);
                    for (int j = 1; j < array.length; j++) {
                        replacementTemplate += "," + buildArrayTemplate((Object[])array[j], flattened);
                    }
                } else {
                    replacementTemplate = buildArrayTemplate(array, flattened);
                }
                
                // Replace one parameter (question mark) with a series of placeholder/question marks, which we will later substitute the values for.
                sql = sql.substring(0, pos) + replacementTemplate + sql.substring(pos + 1);
                
                // Moves pos to the last character of the inserted text so the next search skips
                // the template's own question marks; for "(?,?)", pos moves forward by 4, onto the
                // ")".
                pos += replacementTemplate.length() - 1;
            } else {
                flattened.add(params[i]);
            }
            pos = sql.indexOf('?', pos + 1);
        }
        // A ? still left after all parameters are used means the query is short of values.
        if (pos != -1)
            throw new IllegalArgumentException("not enough parameters passed to query");
            
        // returnedFields names the generated-key columns to return, and only the insert methods
        // supply it.
        PreparedStatement ps = returnedFields != null ? connection.prepareStatement(sql, returnedFields) : connection.prepareStatement(sql);
        autoClose(ps);
        
        // JDBC parameter indexes start at 1, hence i + 1.
        for (int i = 0; i < flattened.size(); i++) {
            Object param = flattened.get(i);
            if (param instanceof Integer) {
                ps.setInt(i + 1, (Integer)param);
            } else if (param instanceof Long) {
                ps.setLong(i + 1, (Long)param);
            } else if (param instanceof Boolean) {
                ps.setBoolean(i + 1, (Boolean)param);
            } else if (param instanceof String) {
                ps.setString(i + 1, (String)param);
            } else if (param instanceof Timestamp) {
                ps.setTimestamp(i + 1, (java.sql.Timestamp)param);
            } else if (param instanceof Date) {
                // Timestamp is tested first because it extends Date; other Date values are
                // converted through their time in milliseconds.
                Timestamp d = new java.sql.Timestamp(((Date)param).getTime());
                ps.setTimestamp(i + 1, d);
            } else if (param instanceof YearMonthDay) {
                SQLUtil.setDate(ps, i + 1, (YearMonthDay)param);
            } else if (param instanceof DateTime) {
                SQLUtil.setDateTime(ps, i + 1, (DateTime)param);
            } else if (param instanceof byte[]) {
                ps.setBytes(i + 1, (byte[])param);
            } else if (param instanceof CharBuffer) {
                CharBuffer cb = (CharBuffer)param;
                ps.setCharacterStream(i + 1, new CharBufferReader(cb), cb.limit());
            } else if (param instanceof ByteBuffer) {
                ByteBuffer bb = (ByteBuffer)param;
                ps.setBinaryStream(i + 1, new ByteBufferInputStream(bb), bb.limit());
            } else if (param == null) {
                ps.setObject(i + 1, null);
            } else {
                throw new IllegalArgumentException("unrecognised argument type " + param.getClass().getName());
            }
        }
        return ps;
    }

    public ResultSet select(String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepareStatement(sql, null, params);
        // The result set is registered, so it stays open until this context closes.
        return autoClose(ps.executeQuery());
    }

    public void execute(String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepareStatement(sql, null, params);
        ps.execute();
    }

    public ResultSet insert(String sql, String[] returnedFields, Object... params) throws SQLException {
        PreparedStatement ps = prepareStatement(sql, returnedFields, params);
        ps.execute();
        return autoClose(ps.getGeneratedKeys());
    }

    /**
     * Runs a single-row insert and returns the generated int key named by returnedIdField, or -1
     * when that name is null. It throws when no key row comes back or when more than one does.
     */
    public int insertRow(String sql, String returnedIdField, Object... params) throws SQLException {
        String[] returnedFields = (returnedIdField != null ? new String[]{ returnedIdField } : null);
        PreparedStatement ps = prepareStatement(sql, returnedFields, params);
        ps.execute();

        int newId = -1;
        if (returnedIdField != null) {
            ResultSet rs = ps.getGeneratedKeys();
            try {
                if (rs.next()) {
                    newId = rs.getInt(1);
                    if (rs.next()) {
                        throw new RuntimeException("cannot use insertRow for inserting multiple rows");
                    }
                } else {
                    throw new RuntimeException("nothing was inserted");
                }
            } finally {
                // This key result set is closed here instead of being registered; the statement
                // itself stays registered.
                DataSourceUtil.close(rs);
            }
        }
        return newId;
    }

    public int update(String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepareStatement(sql, null, params);
        // Returns the number of affected rows reported by executeUpdate.
        return ps.executeUpdate();
    }
}
