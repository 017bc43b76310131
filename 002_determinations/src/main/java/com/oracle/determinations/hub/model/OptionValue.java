/*
 * Pairs an Option with its value and converts it to or from an object with "name" and "value"
 * keys. The value is converted by the option's own type.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

/**
 * <p>
 * Used to model the value of an Option.
 * </p>
 */
public class OptionValue {

	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_VALUE = "value";
	
	private final Option option;
	private final Object value;
	
	public OptionValue(final Option option, final Object value) {
		
		this.option = option;
		this.value = value;
		
	}
	
	public Option getOption() { return this.option; }
	public Object getValue() { return this.value; }

	public JSONObject toJsonObject() {
		
		final JSONObject result = new JSONObject();
		result.put(JSON_KEY_NAME, this.option.getName());
		// The option must not be null. A value that does not match the option's type makes
		// formatAsJson throw.
		result.put(JSON_KEY_VALUE, this.option.getType().formatAsJson(this.value));
		return result;
		
	}
	
	public static final OptionValue parseFromJsonObject(final JSONObject source) {
		// An unknown name throws IllegalArgumentException here, before the value is read.
		final Option option = Option.valueOf(source.getString(JSON_KEY_NAME));
		// For example, {"name":"GROUP_BY_DAY","value":"true"} produces Boolean.TRUE.
		final Object value = option.getType().parseFromJson(source.get(JSON_KEY_VALUE));
		return new OptionValue(option, value);
	}
	
}
