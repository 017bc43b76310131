/*
 * Holds JSON values in an ArrayList and moves them between three forms: JSON text read through
 * JSONTokener and written back by write and toString, Java collections and arrays converted
 * through JSONObject.wrap and unwrap, and typed reads through the get and opt methods. put stores
 * null as JSONObject.NULL, while opt and remove give a plain null for an index out of range.
 * Validity checks, conversions, comparison and value writing are shared with JSONObject through
 * its static helpers.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A JSON array: an ordered list of values (see {@link JSONObject} for the kinds of values). The getters
 * throw {@link JSONException} when an index is out of range or its value has another type; the opt
 * methods give a default instead.
 */
public class JSONArray implements Iterable<Object>
{

	private final List<Object> list;

	public JSONArray() {
		this.list = new ArrayList<>();
	}

	/**
	 * Reads an array from JSON text.
	 */
	public JSONArray(JSONTokener x) {
		this();
		if (x.nextClean() != '[') {
			throw x.syntaxError("A JSONArray text must start with '['");
		}
		char c = x.nextClean();
		// A 0 from nextClean is refused here and again after each comma.
		if (c == 0) {
			throw x.syntaxError("Expected a ',' or ']'");
		}
		// An immediate ']' gives an empty array; otherwise the character is pushed back so the
		// element loop reads it.
		if (c == ']') {
			return;
		}
		x.back();
		for (;;) {
			// A comma where a value should be stands for a missing element, stored as
			// JSONObject.NULL: "[1,,2]" reads as 1, NULL, 2.
			if (x.nextClean() == ',') {
				x.back();
				list.add(JSONObject.NULL);
			}
			else {
				x.back();
				list.add(x.nextValue());
			}
			switch (x.nextClean()) {
				case ',':
					// After a comma, a closing bracket ends the array, so a trailing comma is
					// accepted: "[1,]" gives one element, and "[,]" gives a single NULL.
					c = x.nextClean();
					if (c == 0) {
						throw x.syntaxError("Expected a ',' or ']'");
					}
					if (c == ']') {
						return;
					}
					x.back();
					break;
				case ']':
					return;
				default:
					throw x.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	/**
	 * Reads an array from JSON text.
	 */
	public JSONArray(String source) {
		this(new JSONTokener(source));
	}

	/**
	 * Makes an array of the elements of a collection; maps, collections and arrays among them are turned
	 * into JSON objects and arrays, null into {@link JSONObject#NULL}.
	 */
	public JSONArray(Collection<?> collection) {
		this();
		if (collection != null) {
			for (Object o : collection) {
				list.add(JSONObject.wrap(o));
			}
		}
	}

	/**
	 * Makes an array of the elements of a Java array (of objects or primitives).
	 *
	 * @throws JSONException when the argument is not an array
	 */
	public JSONArray(Object array) {
		this();
		// A Collection or String argument picks its own constructor; this one takes anything else
		// and refuses non-arrays, null included. Reflection lets primitive arrays through too: an
		// int[] of {1, 2} gives two Integer elements, each passed through JSONObject.wrap.
		if (array == null || !array.getClass().isArray()) {
			throw new JSONException("JSONArray initial value should be a string or collection or array.");
		}
		int length = Array.getLength(array);
		for (int i = 0; i < length; i++) {
			list.add(JSONObject.wrap(Array.get(array, i)));
		}
	}

	// ------------------------------------------------------------------------------------------------
	// put

	/**
	 * Adds a value at the end; null is added as {@link JSONObject#NULL}.
	 *
	 * @return this array
	 */
	public JSONArray put(Object value) {
		// JSONObject.testValidity checks the value before the list changes.
		JSONObject.testValidity(value);
		list.add(value == null ? JSONObject.NULL : value);
		return this;
	}

	public JSONArray put(boolean value) {
		return put(Boolean.valueOf(value));
	}

	public JSONArray put(int value) {
		return put(Integer.valueOf(value));
	}

	public JSONArray put(long value) {
		return put(Long.valueOf(value));
	}

	public JSONArray put(double value) {
		return put(Double.valueOf(value));
	}

	/** Adds the collection as a JSONArray. */
	public JSONArray put(Collection<?> value) {
		// Overloads choose the nested form by static type: a Collection is added as one JSONArray
		// element, and a Map as one JSONObject element.
		return put(new JSONArray(value));
	}

	/** Adds the map as a JSONObject. */
	public JSONArray put(Map<?, ?> value) {
		return put(new JSONObject(value));
	}

	/**
	 * Sets the value at an index; the array is padded with {@link JSONObject#NULL} when the index is past
	 * its end.
	 */
	public JSONArray put(int index, Object value) {
		if (index < 0) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		JSONObject.testValidity(value);
		// Index 4 on a two-element array adds NULL at 2 and 3 and the value at 4, giving length 5;
		// an index inside the array replaces in place.
		Object v = value == null ? JSONObject.NULL : value;
		if (index < list.size()) {
			list.set(index, v);
		}
		else {
			while (index > list.size()) {
				list.add(JSONObject.NULL);
			}
			list.add(v);
		}
		return this;
	}

	public Object remove(int index) {
		// An out-of-range index gives null rather than an exception; later elements shift down by
		// one.
		return index >= 0 && index < list.size() ? list.remove(index) : null;
	}

	// ------------------------------------------------------------------------------------------------
	// get

	/**
	 * @throws JSONException when the index is out of range
	 */
	public Object get(int index) {
		Object value = opt(index);
		// Every typed getter goes through here, so an out-of-range index is reported as not found
		// before any type check.
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return value;
	}

	public Object opt(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public boolean isNull(int index) {
		return JSONObject.NULL.equals(opt(index));
	}

	public int length() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * @return true when an element equals the value (numbers compared by value, objects and arrays by
	 *         content)
	 */
	public boolean contains(Object value) {
		for (Object o : list) {
			// similarValues matches nested objects and arrays by content, not identity.
			if (JSONObject.similarValues(o, value)) {
				return true;
			}
		}
		return false;
	}

	private JSONException wrongType(int index, String type) {
		return new JSONException("JSONArray[" + index + "] is not " + type + ".");
	}

	/**
	 * @return the value as text (numbers and booleans as their JSON text)
	 */
	public String getString(int index) {
		Object value = get(index);
		if (value instanceof String) {
			return (String) value;
		}
		// Numbers and booleans are turned into text, but JSONObject.NULL, objects and arrays are
		// refused as not a string.
		if (value instanceof Number || value instanceof Boolean) {
			return JSONObject.valueToString(value);
		}
		throw wrongType(index, "a string");
	}

	public String optString(int index) {
		return optString(index, "");
	}

	public String optString(int index, String defaultValue) {
		Object value = opt(index);
		// Unlike getString, any value other than NULL is given in its toString form, nested
		// objects and arrays included.
		return JSONObject.NULL.equals(value) ? defaultValue : value.toString();
	}

	public boolean getBoolean(int index) {
		// JSONObject.toBoolean does the conversion; a null result means the value cannot be read
		// as a boolean.
		Boolean b = JSONObject.toBoolean(get(index));
		if (b == null) {
			throw wrongType(index, "a boolean");
		}
		return b;
	}

	public boolean optBoolean(int index) {
		Boolean b = JSONObject.toBoolean(opt(index));
		// A missing or unreadable value counts as false.
		return b != null && b;
	}

	private Number getNumber(int index) {
		// Shared by getInt, getLong and getDouble, so all three refuse the same values; narrowing
		// follows Number, e.g. a Double 3.9 read by getInt gives 3.
		Number n = JSONObject.optNumber(get(index));
		if (n == null) {
			throw wrongType(index, "a number");
		}
		return n;
	}

	public int getInt(int index) {
		return getNumber(index).intValue();
	}

	public int optInt(int index, int defaultValue) {
		Number n = JSONObject.optNumber(opt(index));
		// A missing or non-numeric value gives the default.
		return n == null ? defaultValue : n.intValue();
	}

	public long getLong(int index) {
		return getNumber(index).longValue();
	}

	public double getDouble(int index) {
		return getNumber(index).doubleValue();
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw wrongType(index, "a JSONObject");
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(int index) {
		Object value = get(index);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw wrongType(index, "a JSONArray");
	}

	public JSONArray optJSONArray(int index) {
		Object value = opt(index);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@Override
	public Iterator<Object> iterator() {
		// Iterates the live list, so removing through the iterator changes this array.
		return list.iterator();
	}

	/**
	 * @return the content as a list; nested objects and arrays become maps and lists, {@link JSONObject#NULL}
	 *         becomes null
	 */
	public List<Object> toList() {
		List<Object> result = new ArrayList<>(list.size());
		for (Object o : list) {
			result.add(JSONObject.unwrap(o));
		}
		return result;
	}

	/**
	 * @return the elements as JSON text separated by the separator
	 */
	public String join(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// No separator goes before the first element, and an empty array gives an empty
			// string.
			sb.append(JSONObject.valueToString(list.get(i)));
		}
		return sb.toString();
	}

	boolean similar(Object other) {
		// Length is checked first, then the elements in order, so the same values in another order
		// are not similar.
		if (!(other instanceof JSONArray) || ((JSONArray) other).length() != list.size()) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			if (!JSONObject.similarValues(list.get(i), ((JSONArray) other).list.get(i))) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------------------------------------
	// output

	/**
	 * Writes the array as compact JSON text.
	 *
	 * @return the writer given
	 */
	public Writer write(Writer writer) {
		try {
			// An indent factor of 0 writes no newlines; an IOException from the writer is rethrown
			// unchecked as JSONException.
			write(writer, 0, 0);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return writer;
	}

	void write(Appendable w, int indentFactor, int indent) throws IOException {
		w.append('[');
		// Each element goes on its own line at indent + indentFactor, and the closing bracket
		// returns to indent: with factor 2, [1,2] is written as '[', newline, indent(w, 2), '1,',
		// newline, indent(w, 2), '2', newline, indent(w, 0), ']'.
		int newIndent = indent + indentFactor;
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				w.append(',');
			}
			if (indentFactor > 0) {
				w.append('\n');
				JSONObject.indent(w, newIndent);
			}
			JSONObject.writeValue(w, list.get(i), indentFactor, newIndent);
		}
		// An empty array is written as [] at any indent factor, with no inner newline.
		if (indentFactor > 0 && !list.isEmpty()) {
			w.append('\n');
			JSONObject.indent(w, indent);
		}
		w.append(']');
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		try {
			// The catch exists for the IOException that Appendable declares.
			write(sb, indentFactor, 0);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return sb.toString();
	}
}
