/*
 * Holds a workbook's worksheets in the order AddSheet receives them, an optional source path
 * returned by getFullName, and a map from style names to color strings; the public constructor
 * leaves the path null.
 */
package com.oracle.determinations.util.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Workbook {

	private List<Worksheet> worksheets;

	private String path;

	Map<String, String> styleColors;

	public Workbook() {
		worksheets = new ArrayList<Worksheet>();
		path = null;
		styleColors = new HashMap<String, String>();
	}

	Workbook(String path) {
		worksheets = new ArrayList<Worksheet>();
		this.path = path;
		styleColors = new HashMap<String, String>();
	}

	String getFullName() {
		return this.path;
	}

	Map<String, String> getStyleColors() {
		return this.styleColors;
	}

	/**
	 * The given map is stored by reference, so later changes to it show through getStyleColors.
	 */
	void setStyleColors(java.util.Map<String, String> value) {
		styleColors = value;
	}

	public void AddSheet(Worksheet sheet) {
		worksheets.add(sheet);
	}

	public List<Worksheet> getWorksheets() {
		return worksheets;
	}
}
