/*
 * Unchecked exception signalling that one or more spreadsheet cells failed to convert.
 */
package com.oracle.determinations.util.excel;

import java.util.ArrayList;

public class ExcelReaderException extends RuntimeException
{
	public ExcelReaderException(String message, ArrayList<Cell> errors)
	{
		super(message);
		
	}

}
