/*
 * Models one sheet as a map from positions such as "B3" to Cell objects, plus a map of named
 * custom properties. addCell stores a cell and widens the tracked row and column bounds that the
 * count and first-row or first-column getters report. getBaseCell creates blank cells on demand,
 * and both ApplyMerge methods point every cell of a range at one base cell, so getCell resolves
 * any merged position to that base. Static helpers convert between 1-based column numbers, letter
 * columns and positions.
 */
package com.oracle.determinations.util.excel;

import java.util.Collection;
import java.util.HashMap;

public class Worksheet {

	HashMap<String, Cell> content;

	HashMap<String, WorksheetCustomProperty> customProperties;

	String name;

	int index;

	int minrow;

	int maxrow;

	int mincol;

	int maxcol;

	/**
	 * Stays true until the first addCell, so that cell replaces the initial 1..1 bounds instead of
	 * being combined with them.
	 */
	boolean isEmpty;

	public Worksheet(int index, String name) {
		content = new HashMap<String, Cell>();
		customProperties = new HashMap<String, WorksheetCustomProperty>();
		this.name = name;
		this.index = index;
		this.maxcol = 1;
		this.mincol = 1;
		this.maxrow = 1;
		this.minrow = 1;
		this.isEmpty = true;
	}

	public String getName() {
		return this.name;
	}

	int getIndex() {
		return this.index;
	}

	public int getRowCount() {
		// Bounds are inclusive: rows 3 through 7 give 7 - 3 + 1 = 5, and a sheet with no added
		// cells reports 1.
		return this.maxrow - this.minrow + 1;
	}

	public int getColumnCount() {
		return this.maxcol - this.mincol + 1;
	}

	public int getFirstColumn() {
		return this.mincol;
	}

	public int getFirstRow() {
		return this.minrow;
	}

	public boolean hasCell(int row, int column) {
		String key = Worksheet.formatColRow(column, row);
		return this.content.containsKey(key);
	}

	/**
	 * A missing cell is created blank with style "normal" and stored, so later calls return the
	 * same instance; the bounds kept by addCell stay as they were.
	 */
	public Cell getBaseCell(int row, int column) {
		String key = Worksheet.formatColRow(column, row);
		if (!this.content.containsKey(key)) {
			Cell c = new Cell(this);
			c.position = key;
			c.content = "";
			c.style = "normal";
			this.content.put(key, c);
		}
		return this.content.get(key);
	}

	/**
	 * Inside a merged range this returns the range's base cell, so every position of the merge
	 * reads the same content and style.
	 */
	public Cell getCell(int row, int column) {
		Cell c = getBaseCell(row, column);
		if (c.getMergeCell() != null) {
			return c.getMergeCell();
		}
		return c;
	}

	public Collection<Cell> getCells() {
		return this.content.values();
	}

	public Collection<WorksheetCustomProperty> getCustomProperties() {
		return this.customProperties.values();
	}

	public WorksheetCustomProperty getCustomProperty(String name) {
		if (this.customProperties.containsKey(name)) {
			return this.customProperties.get(name);
		}
		return null;
	}

	public WorksheetCustomProperty addCustomProperty(String name, String value) {
		WorksheetCustomProperty customProperty = new WorksheetCustomProperty(name, value);
		this.customProperties.put(name, customProperty);
		return customProperty;
	}

	/**
	 * A cell already at this position is replaced. Example: cells at "B2" then "D5" leave columns
	 * 2..4 and rows 2..5.
	 */
	public Cell addCell(String position, String value, String style, String comment) {
		int[] colrow = new int[2];
		Worksheet.parseColRow(position, colrow);
		if (this.isEmpty) {
			this.mincol = this.maxcol = colrow[0];
			this.minrow = this.maxrow = colrow[1];
			this.isEmpty = false;
		} else {
			if (colrow[0] < this.mincol) {
				this.mincol = colrow[0];
			}
			if (colrow[0] > this.maxcol) {
				this.maxcol = colrow[0];
			}
			if (colrow[1] < this.minrow) {
				this.minrow = colrow[1];
			}
			if (colrow[1] > this.maxrow) {
				this.maxrow = colrow[1];
			}
		}
		Cell c = new Cell(this);
		c.content = value;
		c.position = position;
		c.style = style;
		c.comment = comment;
		this.content.put(position, c);
		return c;
	}

	/**
	 * Example "A1:B3" gives colspan 2 and rowspan 3, then links all six cells, the base included,
	 * to the base cell and copies its style to them. A reference without exactly one colon is
	 * ignored.
	 */
	void ApplyMerge(String mergeref) {
		String[] merge = mergeref.split(":");
		if (merge.length != 2) {
			return;
		}
		int[] startcolrow = new int[2];
		int[] endcolrow = new int[2];
		Worksheet.parseColRow(merge[0], startcolrow);
		Worksheet.parseColRow(merge[1], endcolrow);
		Cell baseCell;
		if (this.content.containsKey(merge[0])) {
			baseCell = this.content.get(merge[0]);
		} else {
			baseCell = new Cell(this);
			baseCell.position = merge[0];
			baseCell.content = "";
			baseCell.style = "";
			this.content.put(merge[0], baseCell);
		}
		baseCell.colspan = endcolrow[0] - startcolrow[0] + 1;
		baseCell.rowspan = endcolrow[1] - startcolrow[1] + 1;
		for (int ridx = startcolrow[1]; ridx <= endcolrow[1]; ridx++) {
			for (int cidx = startcolrow[0]; cidx <= endcolrow[0]; cidx++) {
				Cell cell = getBaseCell(ridx, cidx);
				cell.mergeCell = baseCell;
				cell.style = baseCell.style;
			}
		}
	}

	void ApplyMerge(Cell baseCell, int colspan, int rowspan) {
		baseCell.colspan = colspan;
		baseCell.rowspan = rowspan;
		for (int ridx = 0; ridx < rowspan; ridx++) {
			for (int cidx = 0; cidx < colspan; cidx++) {
				Cell cell = getBaseCell(ridx + baseCell.getRow(), cidx + baseCell.getColumn());
				cell.mergeCell = baseCell;
				cell.style = baseCell.style;
			}
		}
	}

	/**
	 * Base 26 with A as 1: "AB" gives 2 + 1 * 26 = 28. Letters are expected in uppercase.
	 */
	public static int columnAlphaToInt(String key) {
		int v = (key.charAt(key.length() - 1) - 'A' + 1);
		if (key.length() > 1) {
			return v + (Worksheet.columnAlphaToInt(key.substring(0, key.length() - 1)) * 26);
		}
		return v;
	}

	public static String intToColumnAlpha(int v) {
		// Shifting to 0-based keeps Z at 26 without a carry: 28 gives nv 27, so "A" comes from 27
		// / 26 = 1 and "B" from 27 % 26 + 1 = 2, giving "AB".
		int nv = v - 1;
		if (nv >= 26) {
			return Worksheet.intToColumnAlpha(nv / 26) + Worksheet.intToColumnAlpha((nv % 26) + 1);
		} else {
			return java.lang.Character.toString((char) ('A' + nv));
		}
	}

	/**
	 * Leading letters become the column and the remaining digits the row, written into colrow[0]
	 * and colrow[1]; "AB12" gives 28 and 12.
	 */
	public static void parseColRow(String pos, int[] colrow) {
		int idx = 0;
		while (Character.isLetter(pos.charAt(idx))) {
			idx++;
		}
		colrow[0] = Worksheet.columnAlphaToInt(pos.substring(0, idx));
		colrow[1] = Integer.parseInt(pos.substring(idx));
	}

	public static String formatColRow(int col, int row) {
		return Worksheet.intToColumnAlpha(col) + String.valueOf(row);
	}

	void dump() {
		for (String key : this.content.keySet()) {
			System.out.println(key + "-> " + this.content.get(key));
		}
		System.out.println("----");
	}

}
