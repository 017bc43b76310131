/*
 * Serves a fixed table of values through the JDBC ResultSet interface, reading the column names
 * and rows from a MockSQLExpect supplied at construction. A forward-only cursor moved by next()
 * selects the current row. getString and getInt read a cell from that row, either by a zero-based
 * index or by a column name matched without regard to case. Each of those reads records whether
 * the cell was null, and wasNull() reports it. Every other ResultSet method throws an unchecked
 * RuntimeException rather than SQLException, so only next, wasNull and those four getters give a
 * result.
 */
package com.oracle.determinations.util.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Holds no copy of the data: every read goes through the expect reference, so the rows and column
 * names it sees are whatever that object holds at the moment of the call.
 */
public class MockSQLResultSet implements ResultSet {
  /**
   * Cursor position, as a zero-based index into expect.resultSetRows. It starts at -1, before the
   * first row, so the first next() moves it to 0; a getter called before any next() asks for row
   * -1.
   */
  int row = -1;
  /**
   * Source of both the column names (resultSetColumns, matched by position to each row array) and
   * the row data (resultSetRows, one Object array per row).
   */
  MockSQLExpect expect;
  /**
   * Outcome of the latest getString or getInt call, as JDBC's wasNull() expects; no other method
   * changes it, so it stays false until the first read.
   */
  boolean wasNull = false;
  /**
   * Package-private, so only classes in this package can create one; it keeps the given reference
   * rather than copying what it holds.
   */
  MockSQLResultSet(MockSQLExpect expect) {
    this.expect = expect;
  }
  // Column indexes in this mock are zero-based, unlike JDBC's.
  private int getColumnIndex(String columnName) {
    // Linear scan in column order; with duplicate names, the first match wins and later columns
    // with the same name can't be reached by name.
    for (int idx = 0; idx < this.expect.resultSetColumns.length; idx++) {
      // Comparison ignores case, so "ID", "id" and "Id" all find a column declared as "id". A null
      // columnName fails here with a NullPointerException when at least one column exists.
      if (columnName.equalsIgnoreCase(this.expect.resultSetColumns[idx])) {
        return idx;
      }
    }
    // Thrown as an unchecked RuntimeException, not SQLException, so a catch block for SQLException
    // alone won't stop it. With no columns declared, even a null name reaches this line and
    // reports "Unknown column null".
    throw new RuntimeException("Unknown column "+columnName);
  }


  /**
   * Like the other methods below that throw, this escapes any handler written for SQLException
   * only, because RuntimeException is unchecked.
   */
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw new RuntimeException("unimplemented"); }
  @Override public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new RuntimeException("unimplemented"); }
  /**
   * Advances without a bound check: with two rows, successive calls leave row at 0, 1, 2, 3 and
   * return true, true, false, false.
   */
  @Override public boolean next() throws SQLException { 
    // Incrementing before the test is what moves the cursor from -1 onto row 0 on the first call.
    this.row++;
    // An empty row collection makes the first call return false, leaving row at 0. A getter called
    // then reads past the end of the rows.
    return this.row < this.expect.resultSetRows.size();
  }
  /**
   * Throws on every call, so code that closes the result set, including a try-with-resources block
   * around it, ends with this RuntimeException.
   */
  @Override public void close() throws SQLException { throw new RuntimeException("unimplemented"); }
  /**
   * Reports only the most recent getString or getInt call; a later read of a non-null cell resets
   * it to false.
   */
  @Override public boolean wasNull() throws SQLException {
    return this.wasNull;
  }

  /**
   * Reads the current row from expect on each call; the index is zero-based, as the method's
   * comment above states, and the label form below passes its index straight here.
   */
  @Override public String getString(int columnIndex) throws SQLException {
    // With row still at -1 before next(), or past the last row after next() returned false, this
    // lookup has no valid row to return.
    Object value = this.expect.resultSetRows.get(this.row)[columnIndex];
    // Recorded before the cast so wasNull() is right for the null case, where the method returns
    // null.
    this.wasNull = (value == null);
    // A cell holding anything other than a String, such as an Integer, fails this cast with a
    // ClassCastException rather than being converted to text.
    return (String) value;
  }

  /**
   * Boolean, byte and short reads aren't served; only String and int cells can be read from this
   * class.
   */
  @Override public boolean getBoolean(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  @Override public byte getByte(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  @Override public short getShort(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  /**
   * Same row and index rules as getString; for example, on a row {"abc", 7}, getInt(1) returns 7
   * and getInt(0) fails the cast below.
   */
  @Override public int getInt(int columnIndex) throws SQLException {
    // The cell is fetched as a plain Object, so its Java type must match what the cast below
    // expects.
    Object value = this.expect.resultSetRows.get(this.row)[columnIndex];
    this.wasNull = (value == null);
    // Returns 0 for a null cell, which is the JDBC convention for primitive getters; callers tell
    // a null from a real 0 only by calling wasNull() next.
    if (this.wasNull) { return 0; }
    // Cast to Integer and then unboxed; a Long, Short or String cell throws ClassCastException, so
    // int columns must be stored as Integer objects.
    return (Integer) value;
  }
  
  /**
   * Long, float and double reads throw, even where the stored cell is an Integer that could be
   * widened.
   */
  @Override public long getLong(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  @Override public float getFloat(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  @Override public double getDouble(int columnIndex) throws SQLException { throw new RuntimeException("unimplemented"); }
  /**
   * Neither BigDecimal overload, this one or those further down, reads a value.
   */
  @Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public byte[] getBytes(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Date, time and timestamp reads throw, as do the Calendar overloads further down.
   */
  @Override public Date getDate(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Time getTime(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Timestamp getTimestamp(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The stream getters throw for both index and label forms.
   */
  @Override public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }

  /**
   * Resolves the name to a zero-based position and reads through getString(int), so null tracking
   * and the cast behave the same as there.
   */
  @Override public String getString(String columnLabel) throws SQLException {
    // An unknown name fails in getColumnIndex before any row is read, even when the cursor is on a
    // valid row.
    return this.getString(this.getColumnIndex(columnLabel));
  }
  /**
   * The label forms of the boolean, byte and short getters throw just as their index forms do.
   */
  @Override public boolean getBoolean(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public byte getByte(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public short getShort(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * With columns {"NAME", "AGE"}, getInt("age") finds position 1 and reads that cell of the
   * current row.
   */
  @Override public int getInt(String columnLabel) throws SQLException {
    // The label goes through getColumnIndex, so name matching here also ignores case and stops at
    // the first match.
    return this.getInt(this.getColumnIndex(columnLabel));
  }
  /**
   * As with the index forms, wide numeric types can't be read by label either.
   */
  @Override public long getLong(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public float getFloat(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public double getDouble(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public byte[] getBytes(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Date getDate(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Time getTime(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Timestamp getTimestamp(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Warnings can't be read or cleared; both methods throw.
   */
  @Override public SQLWarning getWarnings() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void clearWarnings() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public String getCursorName() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Column metadata isn't exposed, so callers can't discover names or count columns through this
   * interface; those live only on the expect object.
   */
  @Override public ResultSetMetaData getMetaData() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Generic object reads throw, so a cell whose Java type the caller doesn't know can't be
   * fetched.
   */
  @Override public Object getObject(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Object getObject(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Name lookup is available only inside the class through getColumnIndex; callers can't turn a
   * name into an index through this public method.
   */
  @Override public int findColumn(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Reader getCharacterStream(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Reader getCharacterStream(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Cursor state can't be queried; the row field is the only record of position and has no getter.
   */
  @Override public boolean isBeforeFirst() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean isAfterLast() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean isFirst() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean isLast() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Only next() moves the cursor; positioning methods such as beforeFirst, first, last and
   * absolute throw.
   */
  @Override public void beforeFirst() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void afterLast() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean first() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean last() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Throws instead of reporting the position, so callers can't read which row the cursor is on.
   */
  @Override public int getRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean absolute(int row) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean relative(int rows) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Moving backward throws, so each row can be visited at most once per instance.
   */
  @Override public boolean previous() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Fetch direction and size can be neither set nor read.
   */
  @Override public void setFetchDirection(int direction) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public int getFetchDirection() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void setFetchSize(int rows) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public int getFetchSize() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Result set type and concurrency can't be queried either.
   */
  @Override public int getType() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public int getConcurrency() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Row change detection throws for updated, inserted and deleted rows alike.
   */
  @Override public boolean rowUpdated() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean rowInserted() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public boolean rowDeleted() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The update methods for index columns throw, so the rows held by expect can't be changed
   * through this object.
   */
  @Override public void updateNull(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateByte(int columnIndex, byte x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateShort(int columnIndex, short x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateInt(int columnIndex, int x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateLong(int columnIndex, long x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateFloat(int columnIndex, float x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateDouble(int columnIndex, double x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Writing a string to a column throws as well, even though reading one is supported.
   */
  @Override public void updateString(int columnIndex, String x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateDate(int columnIndex, Date x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateTime(int columnIndex, Time x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateObject(int columnIndex, Object x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The label-based update methods throw just like their index-based forms above.
   */
  @Override public void updateNull(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateByte(String columnLabel, byte x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateShort(String columnLabel, short x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateInt(String columnLabel, int x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateLong(String columnLabel, long x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateFloat(String columnLabel, float x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateDouble(String columnLabel, double x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateString(String columnLabel, String x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateDate(String columnLabel, Date x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateTime(String columnLabel, Time x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateObject(String columnLabel, Object x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Row insert, update, delete, refresh and cancel operations all throw.
   */
  @Override public void insertRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void deleteRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void refreshRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void cancelRowUpdates() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The insert row can't be entered or left.
   */
  @Override public void moveToInsertRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void moveToCurrentRow() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * There is no owning statement to return.
   */
  @Override public Statement getStatement() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The map-based getObject overloads throw for both index and label.
   */
  @Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Ref, Blob, Clob and Array values can't be read by index or by label.
   */
  @Override public Ref getRef(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Blob getBlob(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Clob getClob(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Array getArray(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Ref getRef(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Blob getBlob(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Clob getClob(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Array getArray(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The Calendar forms of the date, time and timestamp getters throw in both index and label
   * variants.
   */
  @Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * URL reads throw for both forms.
   */
  @Override public URL getURL(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public URL getURL(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Ref, Blob, Clob and Array updates throw in both forms.
   */
  @Override public void updateRef(int columnIndex, Ref x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateRef(String columnLabel, Ref x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(int columnIndex, Clob x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(String columnLabel, Clob x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateArray(int columnIndex, Array x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateArray(String columnLabel, Array x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Row ids can be neither read nor written.
   */
  @Override public RowId getRowId(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public RowId getRowId(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Holdability can't be queried.
   */
  @Override public int getHoldability() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * Throws rather than answering, so callers can't check whether the result set is closed.
   */
  @Override public boolean isClosed() throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * National character string updates throw.
   */
  @Override public void updateNString(int columnIndex, String nString) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNString(String columnLabel, String nString) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * NClob and SQLXML values can't be read.
   */
  @Override public NClob getNClob(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public NClob getNClob(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * SQLXML writes throw as well as reads.
   */
  @Override public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * getNString throws rather than falling back to getString, so national string reads fail even on
   * String cells.
   */
  @Override public String getNString(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public String getNString(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * National character streams can be neither read nor written.
   */
  @Override public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The long-length stream update overloads throw.
   */
  @Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The stream-based Blob, Clob and NClob updates throw.
   */
  @Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The stream updates without a length argument throw too.
   */
  @Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The Blob, Clob and NClob updates without a length argument throw as well.
   */
  @Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  @Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The typed getObject throws, so a Class argument can't be used to pick a conversion.
   */
  @Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new RuntimeException("Unimplemented"); }
  /**
   * The label form of the typed getObject throws too, leaving getString and getInt, in index and
   * label forms, as the only value reads.
   */
  @Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new RuntimeException("Unimplemented"); }
 
}
