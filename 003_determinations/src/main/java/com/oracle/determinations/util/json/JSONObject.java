/*
 * Holds JSON object content in an insertion-ordered map and converts it to and from JSON text and
 * plain Java values. Reading goes through JSONTokener: its nextValue builds nested objects and
 * arrays by calling back into the tokener constructor here. Writing goes through the static
 * writeValue, which picks a form for each value by its type and recurses into write for nested
 * objects and arrays. The static helpers quote and valueToString are also used by JSONWriter, so
 * changes to them alter its output too. No key is ever stored with a null value, since put removes
 * instead, so a null from the map always means absent.
 */
package com.oracle.determinations.util.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: an ordered map from keys to values. Values are {@link JSONObject}, {@link JSONArray},
 * String, Boolean, Number, {@link JSONString} or {@link #NULL}. Keys keep the order in which they were first
 * put. The getters throw {@link JSONException} when a key is missing or its value has another type; the
 * opt methods give a default instead.
 */
public class JSONObject
{

	/**
	 * The JSON null value. It equals null and itself.
	 */
	public static final Object NULL = new Null();

	private static final class Null
	{
		@Override
		public boolean equals(Object other) {
			// Equality with null lets isNull, optString and unwrap treat an absent key (null from
			// the map) and the stored NULL marker alike through one NULL.equals call.
			return other == null || other == this;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		@Override
		public String toString() {
			return "null";
		}
	}

	private final Map<String, Object> map;

	public JSONObject() {
		this.map = new LinkedHashMap<>();
	}

	/**
	 * Copies the given keys of another object; with {@code names} null, all keys. Keys the other object
	 * does not have are skipped.
	 */
	public JSONObject(JSONObject other, String[] names) {
		this();
		if (names == null) {
			// putAll shares the nested JSONObject and JSONArray values with the other object
			// rather than copying them, so changing one changes both.
			map.putAll(other.map);
		}
		else {
			for (String name : names) {
				// opt gives null for a missing key and for a null name, which is how absent names
				// are skipped.
				Object value = other.opt(name);
				if (value != null) {
					map.put(name, value);
				}
			}
		}
	}

	/**
	 * Reads an object from JSON text.
	 */
	public JSONObject(JSONTokener x) {
		this();
		// The '{' is consumed here, which is why nextValue steps back before calling this
		// constructor.
		if (x.nextClean() != '{') {
			throw x.syntaxError("A JSONObject text must begin with '{'");
		}
		for (;;) {
			char c = x.nextClean();
			String key;
			switch (c) {
				// nextClean gives 0 at the end of the text, so running out before '}' lands here.
				case 0:
					throw x.syntaxError("A JSONObject text must end with '}'");
				case '}':
					return;
				case '"':
				case '\'':
					// Keys may be quoted with either quote mark; nextString stops only at the same
					// mark that opened the key.
					key = x.nextString(c);
					break;
				default:
					// Unquoted keys are allowed: the first character is pushed back so
					// nextUnquoted reads the whole word, which ends at ':' or white space.
					x.back();
					key = x.nextUnquoted();
					if (key.isEmpty()) {
						throw x.syntaxError("Expected a key");
					}
			}
			if (x.nextClean() != ':') {
				throw x.syntaxError("Expected a ':' after a key");
			}
			// The duplicate check runs before the value is parsed, so the error position points
			// just after the ':' of the repeated key.
			if (map.containsKey(key)) {
				throw x.syntaxError("Duplicate key \"" + key + "\"");
			}
			Object value = x.nextValue();
			map.put(key, value);
			// Both ',' and ';' separate members, and a separator directly before '}' is accepted,
			// so {"a":1,} reads as one member.
			switch (x.nextClean()) {
				case ',':
				case ';':
					if (x.nextClean() == '}') {
						return;
					}
					// The character after the separator is not '}', so it is pushed back and the
					// next loop turn reads it as the start of a key.
					x.back();
					break;
				case '}':
					return;
				default:
					throw x.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	/**
	 * Reads an object from JSON text; nothing but white space may follow it.
	 */
	public JSONObject(String source) {
		this(new JSONTokener(source));
	}

	/**
	 * Reads an object from a UTF-8 stream (the stream is not closed).
	 */
	public JSONObject(InputStream in) {
		this(new JSONTokener(in));
	}

	/**
	 * Makes an object of the entries of a map; maps, collections and arrays among the values are turned
	 * into JSON objects and arrays, and null values are left out.
	 */
	public JSONObject(Map<?, ?> source) {
		this();
		if (source != null) {
			for (Map.Entry<?, ?> e : source.entrySet()) {
				if (e.getValue() != null) {
					// Keys become text by String.valueOf, so an Integer key 1 becomes "1"; when
					// two source keys give the same text, the last in the source's iteration order
					// wins.
					map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------------
	// put

	/**
	 * Puts a value under a key, replacing any value it had. A null value removes the key.
	 *
	 * @return this object
	 * @throws JSONException when the key is null or the value is a number that is not finite
	 */
	public JSONObject put(String key, Object value) {
		if (key == null) {
			throw new NullPointerException("Null key.");
		}
		// Removing on null keeps the rule that no key maps to null, which get and opt rely on to
		// mean absent.
		if (value == null) {
			map.remove(key);
		}
		else {
			// Values are stored as given, without wrap, so a Map or Collection passed as Object
			// stays one and is wrapped only when written.
			testValidity(value);
			map.put(key, value);
		}
		return this;
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JSONObject put(String key, double value) {
		return put(key, Double.valueOf(value));
	}

	/** Puts the map as a JSONObject. */
	public JSONObject put(String key, Map<?, ?> value) {
		// The Map overload copies through the map constructor, which wraps nested values and drops
		// null entries.
		return put(key, value == null ? null : new JSONObject(value));
	}

	/** Puts the collection as a JSONArray. */
	public JSONObject put(String key, Collection<?> value) {
		return put(key, value == null ? null : new JSONArray(value));
	}

	/**
	 * Adds a value to the array under the key, making the array when there is none.
	 *
	 * @throws JSONException when the key holds something other than an array
	 */
	public JSONObject append(String key, Object value) {
		// The value is checked before anything changes, so a non-finite number leaves the object
		// as it was.
		testValidity(value);
		// A key holding NULL is not treated as empty: NULL is not a JSONArray, so it throws.
		Object current = opt(key);
		if (current == null) {
			put(key, new JSONArray().put(value));
		}
		else if (current instanceof JSONArray) {
			((JSONArray) current).put(value);
		}
		else {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
		}
		return this;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	// ------------------------------------------------------------------------------------------------
	// get

	/**
	 * @throws JSONException when there is no value under the key
	 */
	public Object get(String key) {
		// Unlike opt, a null key is an error here rather than a miss.
		if (key == null) {
			throw new JSONException("Null key.");
		}
		Object value = map.get(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return value;
	}

	public Object opt(String key) {
		return key == null ? null : map.get(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	/**
	 * @return true when there is no value under the key, or the value is {@link #NULL}
	 */
	public boolean isNull(String key) {
		// NULL.equals(null) is true, so a missing key counts as null, just as a stored NULL does.
		return NULL.equals(opt(key));
	}

	/**
	 * @return the value as text (numbers and booleans as their JSON text)
	 * @throws JSONException when the value is missing, {@link #NULL}, an object or an array
	 */
	public String getString(String key) {
		Object value = get(key);
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Number || value instanceof Boolean) {
			// Numbers go through numberToString, so a stored 2.0 gives "2" here while optString
			// gives "2.0".
			return valueToString(value);
		}
		throw wrongType(key, "a string");
	}

	public String optString(String key) {
		return optString(key, "");
	}

	/**
	 * @return the value as text, or the default when there is none or it is {@link #NULL}
	 */
	public String optString(String key, String defaultValue) {
		Object value = opt(key);
		// Any present value becomes text through toString, so a nested JSONObject gives its
		// compact JSON text here, where getString would refuse it.
		return NULL.equals(value) ? defaultValue : value.toString();
	}

	/**
	 * @return the value as a boolean: Boolean, or the strings "true" / "false" in any case
	 */
	public boolean getBoolean(String key) {
		// Only a Boolean or the words true and false in any case pass; "yes" or 1 lead to the
		// exception.
		Boolean b = toBoolean(get(key));
		if (b == null) {
			throw wrongType(key, "a Boolean");
		}
		return b;
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		Boolean b = toBoolean(opt(key));
		return b == null ? defaultValue : b;
	}

	public int getInt(String key) {
		// toNumber also parses numeric strings: a value " 12.7 " is trimmed, read as BigDecimal
		// 12.7, and intValue gives 12.
		return toNumber(key, get(key)).intValue();
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		// optNumber yields null for a missing key, NULL, non-numeric text and nested values, and
		// each of these gives the default.
		Number n = optNumber(opt(key));
		return n == null ? defaultValue : n.intValue();
	}

	public long getLong(String key) {
		return toNumber(key, get(key)).longValue();
	}

	public long optLong(String key) {
		return optLong(key, 0L);
	}

	public long optLong(String key, long defaultValue) {
		Number n = optNumber(opt(key));
		return n == null ? defaultValue : n.longValue();
	}

	public double getDouble(String key) {
		return toNumber(key, get(key)).doubleValue();
	}

	public double optDouble(String key) {
		// The default is NaN, not 0, so a missing number can be told apart from a stored zero.
		return optDouble(key, Double.NaN);
	}

	public double optDouble(String key, double defaultValue) {
		Number n = optNumber(opt(key));
		return n == null ? defaultValue : n.doubleValue();
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw wrongType(key, "a JSONObject");
	}

	public JSONObject optJSONObject(String key) {
		Object value = opt(key);
		// A value of another type gives null, the same as a missing key.
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw wrongType(key, "a JSONArray");
	}

	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	private JSONException wrongType(String key, String type) {
		return new JSONException("JSONObject[" + quote(key) + "] is not " + type + ".");
	}

	private Number toNumber(String key, Object value) {
		Number n = optNumber(value);
		if (n == null) {
			throw wrongType(key, "a number");
		}
		return n;
	}

	/**
	 * Returns null rather than throwing, so each caller picks either an exception or a default.
	 */
	static Boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			if ("true".equalsIgnoreCase((String) value)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase((String) value)) {
				return Boolean.FALSE;
			}
		}
		return null;
	}

	static Number optNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				// trim allows surrounding white space; text BigDecimal rejects, such as "abc",
				// ends in the catch and gives null.
				return new BigDecimal(((String) value).trim());
			}
			catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------------
	// keys

	public Iterator<String> keys() {
		// The iterator runs over the live key set, so removing through it removes the key from the
		// object.
		return map.keySet().iterator();
	}

	/**
	 * @return the keys, in order; removing a key from the set removes it from the object
	 */
	public Set<String> keySet() {
		return map.keySet();
	}

	public int length() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * @return the keys as an array, or null when the object is empty
	 */
	public JSONArray names() {
		return map.isEmpty() ? null : new JSONArray(map.keySet());
	}

	/**
	 * @return the content as a map; nested objects and arrays become maps and lists, {@link #NULL} becomes
	 *         null
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Each value is unwrapped recursively, so nested objects become new maps and NULL
			// becomes null.
			result.put(e.getKey(), unwrap(e.getValue()));
		}
		return result;
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).toMap();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).toList();
		}
		return NULL.equals(value) ? null : value;
	}

	// ------------------------------------------------------------------------------------------------
	// values

	/**
	 * Turns text into a value: true, false, null, a number, or else the text itself.
	 */
	public static Object stringToValue(String text) {
		if (text.isEmpty()) {
			return text;
		}
		// The words true, false and null match in any case, so "TRUE" gives Boolean.TRUE.
		if ("true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text)) {
			return Boolean.FALSE;
		}
		if ("null".equalsIgnoreCase(text)) {
			return NULL;
		}
		char first = text.charAt(0);
		// Only text starting with a digit or '-' is tried as a number; "+1" and ".5" stay text.
		if ((first >= '0' && first <= '9') || first == '-') {
			try {
				// Integers without '.', 'e' or 'E' take the smallest type that holds them.
				// bitLength excludes the sign, so "2147483647" (31 bits) and "-2147483648" give
				// Integer, "2147483648" (32 bits) gives Long, and 2^63 or more gives BigInteger.
				if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
					BigInteger bi = new BigInteger(text);
					if (bi.bitLength() < 32) {
						return bi.intValue();
					}
					if (bi.bitLength() < 64) {
						return bi.longValue();
					}
					return bi;
				}
				// Decimals become Double unless they overflow, as "1e400" does, in which case
				// BigDecimal keeps the exact value.
				double d = Double.parseDouble(text);
				if (!Double.isInfinite(d)) {
					return d;
				}
				return new BigDecimal(text);
			}
			catch (NumberFormatException ex) {
				// not a number: the text itself
			}
		}
		// Text such as "12abc" or "-" fails to parse and falls through to here as a string.
		return text;
	}

	/**
	 * Turns a Java value into a JSON value: maps, collections and arrays into JSON objects and arrays, null
	 * into {@link #NULL}; JSON values, strings, numbers, booleans and characters stay as they are, enums and
	 * other objects become their text.
	 */
	public static Object wrap(Object value) {
		if (value == null) {
			return NULL;
		}
		// NULL.equals is true only for NULL at this point, because null was handled above.
		if (value instanceof JSONObject || value instanceof JSONArray || NULL.equals(value)
			|| value instanceof JSONString || value instanceof String || value instanceof Number
			|| value instanceof Boolean || value instanceof Character) {
			return value;
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value);
		}
		if (value instanceof Collection) {
			return new JSONArray((Collection<?>) value);
		}
		// Java arrays of any element type go to the JSONArray constructor that takes an Object.
		if (value.getClass().isArray()) {
			return new JSONArray(value);
		}
		// Enums use name(), so an overridden toString does not change the output.
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value.toString();
	}

	static void testValidity(Object value) {
		// Only Double and Float are checked; a BigDecimal is always finite, and other Number types
		// are not inspected.
		if (value instanceof Double && (((Double) value).isInfinite() || ((Double) value).isNaN())
			|| value instanceof Float && (((Float) value).isInfinite() || ((Float) value).isNaN())) {
			throw new JSONException("JSON does not allow non-finite numbers.");
		}
	}

	/**
	 * @return the number as JSON text; trailing zeros of a fraction are dropped (1.50 gives 1.5, 2.0 gives 2)
	 */
	public static String numberToString(Number number) {
		if (number == null) {
			throw new JSONException("Null pointer");
		}
		testValidity(number);
		String s = number.toString();
		// Trailing zeros are cut only from plain decimal text: "1.50" becomes "1.5" and "2.0"
		// becomes "2", while "100" has no '.' and "1.0E10" has an exponent, so both stay whole.
		if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
			while (s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(".")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}

	/**
	 * @return the value as JSON text
	 */
	public static String valueToString(Object value) {
		StringWriter w = new StringWriter();
		try {
			// Indent factor 0 gives compact text for nested objects too.
			writeValue(w, value, 0, 0);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return w.toString();
	}

	/**
	 * @return the text as a quoted JSON string
	 */
	public static String quote(String text) {
		StringWriter w = new StringWriter();
		try {
			quote(text, w);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return w.toString();
	}

	/**
	 * Writes the text as a quoted JSON string: quotes, backslashes, control characters, the line and
	 * paragraph separators, and '/' after '<' are escaped.
	 */
	public static Appendable quote(String text, Appendable w) throws IOException {
		// Null and empty text both give "", so this never writes the JSON literal null.
		if (text == null || text.isEmpty()) {
			w.append("\"\"");
			return w;
		}
		char previous = 0;
		w.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\':
				case '"':
					w.append('\\').append(c);
					break;
				case '/':
					// Escaping '/' only after '<' means the sequence "</" never appears in the
					// output; JSON readers decode \/ back to '/'.
					if (previous == '<') {
						w.append('\\');
					}
					w.append(c);
					break;
				case '\b':
					w.append("\\b");
					break;
				case '\t':
					w.append("\\t");
					break;
				case '\n':
					w.append("\\n");
					break;
				case '\f':
					w.append("\\f");
					break;
				case '\r':
					w.append("\\r");
					break;
				default:
					if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || c == '\u2028' || c == '\u2029') {
						w.append(String.format("\\u%04x", (int) c));
					}
					else {
						w.append(c);
					}
			}
			// previous is updated for every character, escaped or not, so only a '<' directly
			// before the '/' counts.
			previous = c;
		}
		w.append('"');
		return w;
	}

	static void writeValue(Appendable w, Object value, int indentFactor, int indent) throws IOException {
		// Both Java null and the NULL marker write the literal null.
		if (value == null || NULL.equals(value)) {
			w.append("null");
		}
		else if (value instanceof JSONString) {
			String s = ((JSONString) value).toJSONString();
			// A JSONString that gives null falls back to its toString, quoted as a string.
			w.append(s != null ? s : quote(value.toString()));
		}
		else if (value instanceof Number) {
			w.append(numberToString((Number) value));
		}
		else if (value instanceof Boolean) {
			w.append(value.toString());
		}
		else if (value instanceof JSONObject) {
			((JSONObject) value).write(w, indentFactor, indent);
		}
		else if (value instanceof JSONArray) {
			((JSONArray) value).write(w, indentFactor, indent);
		}
		else if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
			// wrap turns the map, collection or array into a JSONObject or JSONArray, so the
			// recursion ends on the next call.
			writeValue(w, wrap(value), indentFactor, indent);
		}
		else if (value instanceof Enum) {
			quote(((Enum<?>) value).name(), w);
		}
		else {
			// Characters and all other objects are written as quoted strings of their toString.
			quote(value.toString(), w);
		}
	}

	static void indent(Appendable w, int indent) throws IOException {
		for (int i = 0; i < indent; i++) {
			w.append(' ');
		}
	}

	// ------------------------------------------------------------------------------------------------
	// output

	/**
	 * Writes the object as compact JSON text.
	 *
	 * @return the writer given
	 */
	public Writer write(Writer writer) {
		try {
			write(writer, 0, 0);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return writer;
	}

	void write(Appendable w, int indentFactor, int indent) throws IOException {
		w.append('{');
		boolean first = true;
		// Members are indented one step deeper than this object's closing brace, which stays at
		// the caller's indent.
		int newIndent = indent + indentFactor;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!first) {
				w.append(',');
			}
			// With indentFactor 2 and one key a holding 1, the output is {, a line break, two
			// spaces, "a": 1, a line break, then }.
			if (indentFactor > 0) {
				w.append('\n');
				indent(w, newIndent);
			}
			quote(e.getKey(), w);
			w.append(':');
			if (indentFactor > 0) {
				w.append(' ');
			}
			writeValue(w, e.getValue(), indentFactor, newIndent);
			first = false;
		}
		// An empty object writes {} with no line break even when indenting, because first is still
		// true.
		if (indentFactor > 0 && !first) {
			w.append('\n');
			indent(w, indent);
		}
		w.append('}');
	}

	/**
	 * @return the object as compact JSON text
	 */
	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * @param indentFactor the number of spaces added for each level; 0 gives compact text
	 * @return the object as JSON text
	 */
	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		try {
			write(sb, indentFactor, 0);
		}
		catch (IOException ex) {
			throw new JSONException(ex);
		}
		return sb.toString();
	}

	/**
	 * @return true when the other object has the same keys with equal values (numbers compared by value)
	 */
	public boolean similar(Object other) {
		if (!(other instanceof JSONObject)) {
			return false;
		}
		JSONObject o = (JSONObject) other;
		// Comparing key sets first makes sure names and sizes match before values are checked in
		// this object's order.
		if (!map.keySet().equals(o.map.keySet())) {
			return false;
		}
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!similarValues(e.getValue(), o.map.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	static boolean similarValues(Object a, Object b) {
		if (a instanceof JSONObject) {
			return ((JSONObject) a).similar(b);
		}
		if (a instanceof JSONArray) {
			return ((JSONArray) a).similar(b);
		}
		if (a instanceof Number && b instanceof Number) {
			// Numbers are compared by the value of their JSON text, so Integer 1 and Double 1.0
			// both give "1" and match.
			return new BigDecimal(numberToString((Number) a)).compareTo(new BigDecimal(numberToString((Number) b))) == 0;
		}
		// Other values use equals, so the string "1" and Integer 1 differ.
		return a == null ? b == null : a.equals(b);
	}
}
