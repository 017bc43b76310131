/*
 * Fixed set of three change kinds, each pairing a string name with an int code. parse and
 * fromValue map back to the same shared instances, so callers can compare with ==.
 */
package com.oracle.determinations.hub.model;

public class ChangeType {
	public static final ChangeType ADD = new ChangeType("add", 0);
	public static final ChangeType DELETE = new ChangeType("delete", 1);
	public static final ChangeType MODIFY = new ChangeType("modify", 2);

	private final String strValue;
	private final int value;

	private ChangeType(String string, int value) {
		this.strValue = string;
		this.value = value;
	}

	@Override
	public String toString() {
		return strValue;
	}

	public int value() {
		return value;
	}

	/**
	 * Matching is case-sensitive; a null argument throws NullPointerException, and any other
	 * unknown string throws IllegalArgumentException.
	 */
	public static ChangeType parse(String strValue) {
		if (strValue.equals(ADD.strValue)) {
			return ADD;
		} else if (strValue.equals(DELETE.strValue)) {
			return DELETE;
		} else if (strValue.equals(MODIFY.strValue)) {
			return MODIFY;
		}
		throw new IllegalArgumentException("illegal value for Changetype");
	}

	/**
	 * Maps 0, 1 and 2 to ADD, DELETE and MODIFY; any other int throws IllegalArgumentException.
	 */
	public static ChangeType fromValue(int value) {
		if (value == ADD.value) {
			return ADD;
		} else if (value == DELETE.value) {
			return DELETE;
		} else if (value == MODIFY.value) {
			return MODIFY;
		}
		throw new IllegalArgumentException("illegal value for Changetype");
	}
}
