/*
 * Kinds of option value, each able to convert its values into JSON-ready form and back.
 * OptionValue calls formatAsJson when writing and parseFromJson when reading.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * An enumeration to control option types as well as mediate serialization to/from JSON.
 * </p>
 */
public enum OptionType {

	BOOLEAN, LIST;
	
	public Object formatAsJson(final Object value) {
		
		// A null value passes through unchanged in both directions.
		if(value == null) { return null; }
		
		switch(this) {
			
			case BOOLEAN:
				if(!(value instanceof Boolean)) {
					throw new IllegalArgumentException("Boolean option type cannot format non-boolean value: " + value);
				}
				// Formatting is strict: a value that is not a Boolean, such as the string "true",
				// throws.
				return (Boolean)value;
				
			case LIST:
				if(!(value instanceof List<?>)) {
					throw new IllegalArgumentException("List option type cannot format non-list value: " + value);
				}
				// Copies the list elements in order into a new JSON array.
				JSONArray array = new JSONArray();
				for(final Object o : (List<?>)value) {
					array.put(o);
				}
				return array;
			// Reached only if a constant is added without its own case.
			default:
				throw new IllegalArgumentException("Unsupported option type encountered");
			
		}
		
	}
	
	public Object parseFromJson(final Object value) {
		
		if(value == null) { return null; }
		
		switch(this) {
		
			case BOOLEAN:
				// Parsing is lenient: the value's text becomes true only for "true" in any letter
				// case, so "yes" or 1 gives false.
				return Boolean.parseBoolean(value.toString());
				
			case LIST:
				// LIST parsing accepts only a JSONArray and returns its elements as a new list.
				if(!(value instanceof JSONArray)) {
					throw new IllegalArgumentException("List option type cannot parse value that is not a JSON array: " + value);
				}
				final JSONArray array = (JSONArray)value;
				final List<Object> result = new ArrayList<>();
				for(int i = 0; i < array.length(); ++i) {
					result.add(array.get(i));
				}
				return result;
				
			default:
				throw new IllegalArgumentException("Unsupported option type encountered");
		
		}
	}
	
}
