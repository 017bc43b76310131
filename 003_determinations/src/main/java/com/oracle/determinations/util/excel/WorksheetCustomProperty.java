/*
 * Immutable name and value pair for a worksheet custom property; both strings are stored as given,
 * null included.
 */
package com.oracle.determinations.util.excel;

/**
 * A named custom property of a worksheet.
 */
public class WorksheetCustomProperty {

	private final String name;
	private final String value;

	public WorksheetCustomProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
