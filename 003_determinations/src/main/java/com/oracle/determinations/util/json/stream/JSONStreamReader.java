/*
 * Reads JSON text one part at a time, without building a tree. nextState drives everything: it
 * pops from stack what the innermost open container expects next and reads the matching text
 * through the tokener. It then pushes the following expectation and records state, key, value and
 * valueType, which the accessor methods report only in the matching state. For {"a":[1]} the calls
 * return DOCUMENT, OBJECT, KEY, ARRAY, VALUE, END_ARRAY, END_OBJECT, END_DOCUMENT. Exactly one
 * top-level value is read; topLevelDone then makes the next empty-stack call require the end of
 * the text.
 */
package com.oracle.determinations.util.json.stream;

import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pull parser of JSON text. Each call to {@link #nextState()} reads the next part of the text and tells
 * what it is: the start of the document, the start or end of an object or array, a key or a value. The
 * text of a key or a value is read with it and can then be taken with {@link #nextKey()} or the value
 * methods. Text that is not JSON makes {@link #nextState()} throw a {@link JSONException}.
 */
public class JSONStreamReader
{

	/**
	 * What the reader is positioned on.
	 */
	public enum ParseState {
		/** before the document */
		DOCUMENT,
		/** the start of an object */
		OBJECT,
		/** the end of an object */
		END_OBJECT,
		/** the start of an array */
		ARRAY,
		/** the end of an array */
		END_ARRAY,
		/** a key of an object */
		KEY,
		/** a value that is no object or array */
		VALUE,
		/** after the document */
		END_DOCUMENT
	}

	/**
	 * The kind of a {@link ParseState#VALUE}.
	 */
	public enum ValueType {
		NULL_VALUE,
		NUMBER_VALUE,
		STRING_VALUE,
		BOOLEAN_VALUE
	}

	/** what is expected next inside a container */
	private enum Expect {
		/** after '{': a key or '}' */
		FIRST_KEY,
		/** after ',' in an object: a key */
		KEY,
		/** after a key: ':' then a value */
		VALUE,
		/** after a value in an object: ',' or '}' */
		OBJECT_NEXT,
		/** after '[': a value or ']' */
		FIRST_ELEMENT,
		/** after ',' in an array: a value */
		ELEMENT,
		/** after a value in an array: ',' or ']' */
		ARRAY_NEXT
	}

	private final JSONTokener tokener;

	/**
	 * One entry per open container, innermost on top; an empty stack means no container is open,
	 * either before the top-level value or after it has ended.
	 */
	private final Deque<Expect> stack = new ArrayDeque<>();

	/**
	 * Null until the first call, which returns DOCUMENT without reading any text.
	 */
	private ParseState state = null;

	/**
	 * Set when the single top-level value starts, so the next call with an empty stack checks for
	 * the end of text instead of reading a second value.
	 */
	private boolean topLevelDone = false;

	/**
	 * key, value and valueType describe only the last part read; each value read and each
	 * container end clears all three, so nothing carries over.
	 */
	private String key;

	private Object value;

	private ValueType valueType;

	public JSONStreamReader(Reader reader) {
		this.tokener = new JSONTokener(reader);
	}

	/**
	 * Reads the next part of the text.
	 *
	 * @return what was read; {@link ParseState#DOCUMENT} first, {@link ParseState#END_DOCUMENT} at the end
	 *         (and on every call after it)
	 * @throws JSONException when the text is not JSON
	 */
	public ParseState nextState() {
		if (state == null) {
			state = ParseState.DOCUMENT;
			return state;
		}
		if (state == ParseState.END_DOCUMENT) {
			return state;
		}
		if (stack.isEmpty()) {
			if (topLevelDone) {
				if (tokener.nextClean() != 0 || !tokener.end()) {
					throw tokener.syntaxError("Unexpected text after the end of the document");
				}
				state = ParseState.END_DOCUMENT;
				return state;
			}
			topLevelDone = true;
			return readValue();
		}
		// The expectation is popped before reading. Every path that continues the container pushes
		// the next one, and the end paths push nothing, which is what closes the container.
		Expect expect = stack.pop();
		char c;
		switch (expect) {
			case FIRST_KEY:
			case KEY:
				c = tokener.nextClean();
				// Only right after '{' may '}' follow; after a comma a key is required, so
				// {"a":1,} fails here.
				if (c == '}' && expect == Expect.FIRST_KEY) {
					return endContainer(ParseState.END_OBJECT);
				}
				if (c != '"') {
					throw tokener.syntaxError("Expected a quoted key");
				}
				key = tokener.nextString('"');
				stack.push(Expect.VALUE);
				state = ParseState.KEY;
				return state;
			case VALUE:
				if (tokener.nextClean() != ':') {
					throw tokener.syntaxError("Expected a ':' after a key");
				}
				// Pushing OBJECT_NEXT before readValue keeps it under any FIRST_KEY or
				// FIRST_ELEMENT that a nested container pushes, so the outer object resumes once
				// the inner one ends.
				stack.push(Expect.OBJECT_NEXT);
				return readValue();
			case OBJECT_NEXT:
				c = tokener.nextClean();
				if (c == '}') {
					return endContainer(ParseState.END_OBJECT);
				}
				if (c != ',') {
					throw tokener.syntaxError("Expected a ',' or '}'");
				}
				stack.push(Expect.KEY);
				// Recurses once to read the key straight away, so a comma is never returned as a
				// state of its own.
				return nextState();
			case FIRST_ELEMENT:
				c = tokener.nextClean();
				if (c == ']') {
					return endContainer(ParseState.END_ARRAY);
				}
				// Puts the consumed character back so readValue sees the first character of the
				// element.
				tokener.back();
				stack.push(Expect.ARRAY_NEXT);
				return readValue();
			case ELEMENT:
				// No ']' is accepted here, so [1,] reaches readValue with ']' and fails as an
				// unexpected empty value.
				stack.push(Expect.ARRAY_NEXT);
				return readValue();
			case ARRAY_NEXT:
			default:
				c = tokener.nextClean();
				if (c == ']') {
					return endContainer(ParseState.END_ARRAY);
				}
				if (c != ',') {
					throw tokener.syntaxError("Expected a ',' or ']'");
				}
				stack.push(Expect.ELEMENT);
				return nextState();
		}
	}

	private ParseState endContainer(ParseState endState) {
		key = null;
		value = null;
		valueType = null;
		state = endState;
		return state;
	}

	private ParseState readValue() {
		key = null;
		value = null;
		valueType = null;
		char c = tokener.nextClean();
		switch (c) {
			case 0:
				throw tokener.syntaxError("Unexpected end of text, expected a value");
			case '{':
				stack.push(Expect.FIRST_KEY);
				state = ParseState.OBJECT;
				return state;
			case '[':
				stack.push(Expect.FIRST_ELEMENT);
				state = ParseState.ARRAY;
				return state;
			case '"':
				value = tokener.nextString('"');
				valueType = ValueType.STRING_VALUE;
				state = ParseState.VALUE;
				return state;
			default:
				// Returns the character nextClean consumed so the literal is read whole.
				tokener.back();
				String text = readLiteral();
				if ("true".equals(text) || "false".equals(text)) {
					value = Boolean.valueOf(text);
					valueType = ValueType.BOOLEAN_VALUE;
				}
				else if ("null".equals(text)) {
					value = null;
					valueType = ValueType.NULL_VALUE;
				}
				else if (text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
					value = JSONObject.stringToValue(text);
					valueType = ValueType.NUMBER_VALUE;
				}
				else {
					throw tokener.syntaxError("Unexpected value '" + text + "'");
				}
				state = ParseState.VALUE;
				return state;
		}
	}

	private String readLiteral() {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = tokener.next();
			// Stops on whitespace, control characters or a delimiter and puts that character back,
			// so the next nextState sees the ',', ']', '}' or ':'.
			if (c == 0 || c <= ' ' || c == ',' || c == ']' || c == '}' || c == ':') {
				tokener.back();
				return sb.toString();
			}
			sb.append(c);
		}
	}

	private void checkValue() {
		if (state != ParseState.VALUE) {
			throw new JSONException("Not at a value but at " + state);
		}
	}

	/**
	 * @return the key read by the last {@link #nextState()}
	 * @throws JSONException when not at a key
	 */
	public String nextKey() {
		if (state != ParseState.KEY) {
			throw new JSONException("Not at a key but at " + state);
		}
		return key;
	}

	/**
	 * @return the kind of the value read by the last {@link #nextState()}
	 */
	public ValueType getValueType() {
		checkValue();
		return valueType;
	}

	/**
	 * @return the value: a String, Boolean, Number, or null for a JSON null
	 */
	public Object nextValue() {
		checkValue();
		return value;
	}

	/**
	 * @return the boolean value, or null for a JSON null
	 * @throws JSONException when the value is of another kind
	 */
	public Boolean nextBooleanValue() {
		checkValue();
		// A JSON null is accepted by every typed getter and gives null.
		if (valueType == ValueType.NULL_VALUE) {
			return null;
		}
		if (valueType != ValueType.BOOLEAN_VALUE) {
			throw new JSONException("Not a boolean value: " + value);
		}
		return (Boolean) value;
	}

	/**
	 * @return the string value, or null for a JSON null
	 * @throws JSONException when the value is of another kind
	 */
	public String nextStringValue() {
		checkValue();
		if (valueType == ValueType.NULL_VALUE) {
			return null;
		}
		if (valueType != ValueType.STRING_VALUE) {
			throw new JSONException("Not a string value: " + value);
		}
		return (String) value;
	}

	/**
	 * @return the number value, or null for a JSON null
	 * @throws JSONException when the value is of another kind
	 */
	public Double nextDoubleValue() {
		checkValue();
		if (valueType == ValueType.NULL_VALUE) {
			return null;
		}
		if (valueType != ValueType.NUMBER_VALUE) {
			throw new JSONException("Not a number value: " + value);
		}
		// Whatever Number stringToValue produced is widened to a double.
		return ((Number) value).doubleValue();
	}
}
