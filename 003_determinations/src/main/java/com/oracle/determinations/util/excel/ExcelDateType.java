package com.oracle.determinations.util.excel;

/**
 * Enum to define the type of a date within a cell
 */
public enum ExcelDateType {None,Date,Time,DateTime}
