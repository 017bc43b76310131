/*
 * Streams JSON text through a small state machine: mode says what may come next, comma says
 * whether a separator is due, and a stack of open objects and arrays restores the parent's mode
 * when one closes. object, array, key and the value methods all go through open, close or append,
 * which check the mode first, so an out-of-order call throws before anything is written. Each open
 * object keeps a set of its keys to refuse duplicates. Only one top-level value is allowed: after
 * it the mode is 'd' and further calls throw.
 */
package com.oracle.determinations.util.json;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes JSON text to an appendable as it is built, without holding it in memory:
 * {@code new JSONWriter(w).object().key("a").value(1).endObject()}. Calls out of order throw
 * {@link JSONException}. Closing closes the appendable when it can be closed.
 */
public class JSONWriter implements AutoCloseable
{

	private static final int MAX_DEPTH = 200;

	/**
	 * The current mode: 'i' (initial), 'o' (in an object, a key is next), 'k' (after a key, a value is
	 * next), 'a' (in an array), 'd' (done: the top level value is complete).
	 */
	protected char mode;

	/** The target of the text. */
	protected Appendable writer;

	/** true when a value has been written at the current level, so a comma comes before the next one */
	private boolean comma;

	/** the keys of each open object, innermost first (to refuse duplicates) */
	private final Deque<Set<String>> keys = new ArrayDeque<>();

	/** the open objects ('k' mark) and arrays ('a' mark), innermost first */
	private final Deque<Character> stack = new ArrayDeque<>();

	public JSONWriter(Appendable writer) {
		this.writer = writer;
		this.mode = 'i';
		this.comma = false;
	}

	private JSONWriter append(String text) {
		if (text == null) {
			throw new JSONException("Null pointer");
		}
		// In an array, every value after the first is preceded by a comma, which the comma flag
		// tracks.
		if (mode == 'a') {
			try {
				if (comma) {
					writer.append(',');
				}
				writer.append(text);
			}
			catch (IOException ex) {
				throw new JSONException(ex);
			}
			comma = true;
			return this;
		}
		if (mode == 'k' || mode == 'i') {
			try {
				writer.append(text);
			}
			catch (IOException ex) {
				throw new JSONException(ex);
			}
			// After an object's value, the mode goes back to 'o' for the next key and comma is set
			// so that key gets a separator; a bare top-level value ends the writing with 'd'.
			if (mode == 'k') {
				mode = 'o';
				comma = true;
			}
			else {
				mode = 'd';
			}
			return this;
		}
		throw new JSONException("Value out of sequence.");
	}

	/**
	 * Begins an array.
	 */
	public JSONWriter array() {
		// From 'k' the array becomes the value of the key just written; from 'd' a second
		// top-level value is refused.
		if (mode == 'i' || mode == 'o' || mode == 'a' || mode == 'k') {
			if (mode == 'o') {
				throw new JSONException("Misplaced array: a key is expected.");
			}
			open('a');
			return this;
		}
		throw new JSONException("Misplaced array.");
	}

	/**
	 * Ends the current array.
	 */
	public JSONWriter endArray() {
		return close('a', ']');
	}

	/**
	 * Begins an object.
	 */
	public JSONWriter object() {
		if (mode == 'o') {
			throw new JSONException("Misplaced object: a key is expected.");
		}
		if (mode == 'i' || mode == 'a' || mode == 'k') {
			open('k');
			return this;
		}
		throw new JSONException("Misplaced object.");
	}

	/**
	 * Ends the current object.
	 */
	public JSONWriter endObject() {
		return close('k', '}');
	}

	private void open(char kind) {
		// At most 200 levels may be open; one more open throws before anything is written.
		if (stack.size() >= MAX_DEPTH) {
			throw new JSONException("Nesting too deep.");
		}
		try {
			// Only arrays need a separator here; in an object, key has already written the comma.
			if (comma && mode == 'a') {
				writer.append(',');
			}
			writer.append(kind == 'a' ? '[' : '{');
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		stack.push(kind);
		if (kind == 'k') {
			keys.push(new HashSet<String>());
		}
		// A new object expects a key ('o') and a new array a value ('a'), and neither holds a
		// value yet.
		mode = kind == 'a' ? 'a' : 'o';
		comma = false;
	}

	private JSONWriter close(char kind, char closing) {
		char expected = kind == 'a' ? 'a' : 'o';
		// The mode must match, so endObject right after a key whose value is missing throws,
		// because the mode is 'k', not 'o'.
		if (mode != expected || stack.isEmpty() || stack.peek() != kind) {
			throw new JSONException(kind == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
		}
		stack.pop();
		if (kind == 'k') {
			keys.pop();
		}
		try {
			writer.append(closing);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		if (stack.isEmpty()) {
			mode = 'd';
		}
		else {
			// The parent's mode is restored and comma is set, because the closed container counts
			// as one value of the parent.
			mode = stack.peek() == 'a' ? 'a' : 'o';
		}
		comma = true;
		return this;
	}

	/**
	 * Writes a key of the current object; a value must follow.
	 *
	 * @throws JSONException when the key is null, repeated, or not expected here
	 */
	public JSONWriter key(String key) {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (mode != 'o') {
			throw new JSONException("Misplaced key.");
		}
		// Only the innermost object's set is checked, so the same key in sibling or nested objects
		// is allowed.
		if (!keys.peek().add(key)) {
			throw new JSONException("Duplicate key \"" + key + "\"");
		}
		try {
			if (comma) {
				writer.append(',');
			}
			JSONObject.quote(key, writer);
			writer.append(':');
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		// No comma may come between a key and its value; mode 'k' makes the next value or
		// container belong to this key.
		comma = false;
		mode = 'k';
		return this;
	}

	public JSONWriter value(boolean b) {
		return append(b ? "true" : "false");
	}

	public JSONWriter value(double d) {
		// The double is boxed and written through valueToString, so NaN or infinity throw and 2.0
		// is written as 2.
		return value(Double.valueOf(d));
	}

	public JSONWriter value(long l) {
		return append(Long.toString(l));
	}

	/**
	 * Writes a value: null, a string, number, boolean, {@link JSONObject}, {@link JSONArray},
	 * {@link JSONString}, map, collection or array.
	 */
	public JSONWriter value(Object value) {
		// valueToString quotes strings and writes null as null, so value("x") writes "x" with its
		// quotes.
		return append(JSONObject.valueToString(value));
	}

	/**
	 * Writes each element of the collection as a value.
	 */
	public JSONWriter values(Collection<?> values) {
		for (Object v : values) {
			value(v);
		}
		return this;
	}

	/**
	 * Closes the appendable when it is {@link Closeable} or {@link AutoCloseable}.
	 */
	@Override
	public void close() throws Exception {
		// Closeable extends AutoCloseable, so one check covers both.
		if (writer instanceof AutoCloseable) {
			((AutoCloseable) writer).close();
		}
	}
}
