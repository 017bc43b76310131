/*
 * Holds one place in JSON text being read. It keeps the character index together with the line and
 * column, so an error can be reported in human terms.
 */
package com.oracle.determinations.util.json;

/**
 * A position in JSON text being read: character index (from 0), line and column (from 1).
 */
public class ParsePosition
{

	private final long index;

	private final long line;

	private final long column;

	public ParsePosition(long index, long line, long column) {
		this.index = index;
		this.line = line;
		this.column = column;
	}

	public long getIndex() {
		return index;
	}

	public long getLine() {
		return line;
	}

	public long getColumn() {
		return column;
	}

	/**
	 * @return the position as text, e.g. "at character 12 (line 2, column 5)"
	 */
	public String getPositionDetails() {
		// The index is printed as stored, so the message counts characters from 0 while line and
		// column count from 1.
		return "at character " + index + " (line " + line + ", column " + column + ")";
	}

	@Override
	public String toString() {
		return getPositionDetails();
	}
}
