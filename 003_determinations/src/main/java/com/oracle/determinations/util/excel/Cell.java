/*
 * Holds one worksheet cell: its position string, style, content, fill, comment, spans and merge
 * cell. Row and column are derived from the position by Worksheet.parseColRow. Fields are
 * package-private, so code in the same package fills them after the constructor binds the cell to
 * its worksheet.
 */
package com.oracle.determinations.util.excel;

/**
 * Represents a Cell in the Worksheet
 */
public class Cell
{
	String position;
	String style;
	private String backgroundFill;
	String content;
	/**
	 * A span of 1 means the cell covers only itself.
	 */
	int colspan=1;
	int rowspan=1;
	Cell mergeCell;
	Worksheet worksheet;
	/** Comment of the Cell. Contained as text */
	String comment;

	Cell(Worksheet worksheet)
	{
		this.worksheet=worksheet;
	}

	@Override
	public String toString()
	{
		return "{"+style+":"+content+"}";
	}

	public String getPosition()
	{
		return position;
	}

	public String getStyle()
	{
		return style;
	}

	public int getRow()
	{
		// parseColRow writes the column into index 0 and the row into index 1. The position is
		// parsed again on every call.
		int[] colrow=new int[2];
		Worksheet.parseColRow(position, colrow);
		return colrow[1];
	}

	public String getBackgroundFill()
	{
		return backgroundFill;
	}
	public void setBackgroundFill(String value)
	{
		backgroundFill=value;
	}

	public int getColumn()
	{
		int[] colrow=new int[2];
		Worksheet.parseColRow(position, colrow);
		return colrow[0];
	}

	public String getContent()
	{
		return content;
	}

	public String getComment()
	{
		return comment;
	}

	public Worksheet getWorksheet()
	{
		return worksheet;
	}

	public Cell getMergeCell()
	{
		return mergeCell;
	}
}
