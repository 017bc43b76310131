/*
 * Holds one option of a selectable list: the raw value, its formatted string form, the raw and
 * HTML-encoded display text, and a visibility flag, all set once in the constructor.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.web.common.util.EncodingUtils;

/**
 * ListItem
 */
public final class ListItem {
	private Object val;
	private String formattedVal;
	private String displayText;
	private String rawDisplayText;
	private boolean isVisible;
	
	/**
	 * The raw display text comes before the encoded one; ListFilterRule.toItems passes the option
	 * text and then its htmlEncode result in that order.
	 */
	public ListItem(
		Object val, 
		String formattedVal,
		String rawDisplayText, 
		String displayText, 
		boolean isVisible
	) {
		this.val = val;
		this.formattedVal = formattedVal;
		this.displayText = displayText;
		this.rawDisplayText = rawDisplayText;
		this.isVisible = isVisible;
	}
	
	public Object getRawValue() {
		return val;
	}
	
	public String getRawFormattedValue() {
		return formattedVal;
	}
	
	/**
	 * Encodes on each call, while getRawFormattedValue returns the same string unencoded.
	 */
	public String getValue() {
		return EncodingUtils.htmlEncode(formattedVal);
	}
	
	public String getDisplayText() {
		return displayText;
	}
	
	public String getRawDisplayText() {
		return rawDisplayText;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
}
