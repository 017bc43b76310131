/*
 * Walks a JSONStreamReader's stream of parse states on demand, letting callers enter and leave
 * objects, arrays and properties and read scalar values in the order they appear. Every read goes
 * through next(), which can return the last state once more after putBack(), so probes such as
 * hasValue or a failed enterObject look one state ahead without consuming it. A stack of
 * JsonElement entries records which objects, arrays and property keys are open, and the enter and
 * leave methods check its top, so each enter must be matched by its leave in nesting order. Parse
 * errors from the reader surface as the unchecked JSONWalkerException.
 */
package com.oracle.determinations.util.json;

import com.oracle.determinations.util.collections.OPAStack;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.Reader;

/**
 * <p>
 * A convenience utility returning various types of JSON elements as they occur.
 * </p>
 */
public class JSONWalker
{

	private final JSONStreamReader reader;

	/**
	 * When true, the next call to next() returns currentState again instead of reading; this is a
	 * single flag, so only one state can be pushed back at a time.
	 */
	private boolean putBack = false;

	/**
	 * Open objects, arrays and property keys, innermost on top; enterProperty and the skip methods
	 * check the top entry to confirm where the walker is.
	 */
	private final OPAStack<JsonElement> context = new OPAStack<>();

	private JSONStreamReader.ParseState currentState = null;


	/**
	 * <p>
	 * Create a walker bound to the passed reader.
	 * </p>
	 *
	 * @param reader
	 *            The reader from which content will be read
	 */
	public JSONWalker(JSONStreamReader reader) {
		this.reader = reader;
	}

	/**
	 * @see #JSONWalker(JSONStreamReader)
	 */
	public JSONWalker(Reader reader) {
		this(new JSONStreamReader(reader));
	}


	private void putBack() {
		putBack = true;
	}

	/**
	 * Clearing the flag before returning means the pushed-back state is delivered exactly once,
	 * after which reading resumes from the reader.
	 */
	private JSONStreamReader.ParseState next() {
		if (putBack) {
			putBack = false;
			return currentState;
		}
		// Report JSON parsing errors as a JSONWalkerException instead
		try {
			currentState = reader.nextState();
			return currentState;
		}
		catch (JSONException ex) {
			// Only the message is carried over, so the original exception and its parse position
			// are not attached.
			throw new JSONWalkerException(ex.getMessage());
		}
	}

	//
	// Full descent into JSON objects
	//


	public boolean enterObject() {
		// DOCUMENT states are consumed and skipped, so the first call on a new stream reaches the
		// top-level token; any other non-object state is put back for the next probe.
		while (true /* Block to handle start of document token */) {
			JSONStreamReader.ParseState state = next();
			switch (state) {
				case OBJECT:
					context.push(new JsonElement(state));
					return true;
				case DOCUMENT:
					continue;
				default:
					putBack();
					return false;
			}
		}
	}

	/**
	 * <p>
	 * This method will throw an exception if something isn't there.
	 * </p>
	 *
	 * @see #enterObject()
	 */
	public void enterRequiredObject() {
		if (!enterObject()) {
			// hasValue only peeks, so the state stays available for the enterArray probe that
			// follows.
			if (hasValue()) {
				throw new JSONWalkerException("Expected an object but found a value");
			}
			if (enterArray()) {
				// The array state is put back and its context entry popped so the walker is left
				// where it was before the probe.
				putBack();
				context.pop();
				throw new JSONWalkerException("Expected an object but found an array");
			}
			throw new JSONWalkerException("Not at the start of an object");
		}
	}

	public void leaveObject() {
		// The context entry is popped first, then the next state must be the closing END_OBJECT,
		// which this call consumes.
		if (!context.isEmpty() && context.pop().state == JSONStreamReader.ParseState.OBJECT) {
			JSONStreamReader.ParseState state = next();
			if (state != JSONStreamReader.ParseState.END_OBJECT) {
				throw new JSONWalkerException("Not at the end of object");
			}
		}
		else {
			throw new JSONWalkerException("Current context is not in an object");
		}
	}

	public boolean enterArray() {
		while (true /* Block to handle start of document token */) {
			JSONStreamReader.ParseState state = next();
			switch (state) {
				case DOCUMENT:
					continue;
				case ARRAY:
					context.push(new JsonElement(state));
					return true;
				default:
					putBack();
					return false;
			}
		}
	}

	/**
	 * <p>
	 * This method will throw an exception if something isn't there.
	 * </p>
	 *
	 * @see #enterArray()
	 */
	public void enterRequiredArray() {
		if (!enterArray()) {
			if (hasValue()) {
				throw new JSONWalkerException("Expected an array but found a value");
			}
			if (enterObject()) {
				putBack();
				context.pop();
				throw new JSONWalkerException("Expected an array but found an object");
			}
			throw new JSONWalkerException("Not at the start of an array");
		}
	}

	public void leaveArray() {
		if (!context.isEmpty() && context.pop().state == JSONStreamReader.ParseState.ARRAY) {
			JSONStreamReader.ParseState state = next();
			if (state != JSONStreamReader.ParseState.END_ARRAY) {
				throw new JSONWalkerException("Not at the end of array");
			}
		}
		else {
			throw new JSONWalkerException("Current context is not in an array");
		}
	}

	public String enterProperty() {
		// Properties can only be entered directly inside an object, so the top of the stack must
		// be an OBJECT entry (an open KEY entry must be left first).
		if (context.isEmpty() || context.peek().state != JSONStreamReader.ParseState.OBJECT) {
			throw new JSONWalkerException("Current context is not in an object");
		}
		else {
			JSONStreamReader.ParseState state = next();
			switch (state) {
				case KEY:
					String key = reader.nextKey();
					context.push(new JsonElement(state, key));
					return key;
				// END_OBJECT is put back rather than consumed so that leaveObject can still read
				// and check it; the null return tells callers the object has no more properties.
				case END_OBJECT:
					putBack();
					return null;
				default:
					throw new JSONWalkerException("Expected property key or end of current object");
			}
		}
	}

	public boolean enterProperty(String propertyName) {
		String foundName = enterProperty();
		if (foundName != null) {
			if (foundName.equals(propertyName)) {
				return true;
			}
			// On a name mismatch the KEY state is put back and its context entry removed, undoing
			// the push made by enterProperty().
			putBack();
			context.pop();
		}
		return false;
	}

	/**
	 * <p>
	 * This method will throw an exception if something isn't there.
	 * </p>
	 *
	 * @see #enterProperty(String)
	 */
	public void enterRequiredProperty(String propertyName) {
		String foundName = enterProperty();
		if (foundName != null) {
			if (!foundName.equals(propertyName)) {
				// The mismatched KEY state is put back before throwing, but its context entry
				// stays on the stack.
				putBack();
				throw new JSONWalkerException(
					"Expected property '" + propertyName +
						"' next, but found property '" +
						foundName +
						"' instead"
				);
			}
		}
		else {
			throw new JSONWalkerException("Expected property '" + propertyName + "' next, but no property found");
		}
	}

	/**
	 * Only the KEY entry is removed; nothing is read, so the property's value must already have
	 * been consumed.
	 */
	public void leaveProperty() {
		if (context.isEmpty() || context.peek().state != JSONStreamReader.ParseState.KEY) {
			throw new JSONWalkerException("Current context is not in a property");
		}
		context.pop();
	}

	/**
	 * Consumes one whole property value: a scalar through getValue, or a nested object or array by
	 * entering, skipping and leaving it.
	 */
	public void skipPropertyContent()
	{
		if (hasValue()) {
			getValue();
		}
		else {
			if (enterObject()) {
				skipObjectContent();
				leaveObject();
			}
			else {
				if (enterArray()) {
					skipArrayContent();
					leaveArray();
				}
				else {
					throw new JSONWalkerException("Current context is not at the start of a property value");
				}
			}
		}
	}

	public void skipObjectContent()
	{
		if (context.isEmpty() || context.peek().state != JSONStreamReader.ParseState.OBJECT) {
			throw new JSONWalkerException("Current context is not in an object");
		}
		else {
			// Counts nested objects so only the END_OBJECT at depth zero ends the skip; for
			// {"a":{"b":1}} after entering the outer object, OBJECT raises the count to 1, the
			// inner END_OBJECT lowers it to 0, and the outer END_OBJECT is put back for
			// leaveObject.
			int subObjects = 0;
			JSONStreamReader.ParseState next;
			for ( ; ; ) {
				next = next();
				// States other than OBJECT and END_OBJECT match no case and are passed over by the
				// loop.
				switch (next) {
					case OBJECT:
						subObjects++;
						continue;
					case END_OBJECT:
						if (subObjects == 0) {
							putBack();
							return;
						}
						subObjects--;
						continue;
				}
			}
		}
	}

	public void skipArrayContent()
	{
		if (context.isEmpty() || context.peek().state != JSONStreamReader.ParseState.ARRAY) {
			throw new JSONWalkerException("Current context is not in an array");
		}
		else {
			// Same depth counting as skipObjectContent, over ARRAY and END_ARRAY; the closing
			// END_ARRAY at depth zero is put back for leaveArray.
			int subArrays = 0;
			JSONStreamReader.ParseState next;
			for ( ; ; ) {
				next = next();
				switch (next) {
					case ARRAY:
						subArrays++;
						continue;
					case END_ARRAY:
						if (subArrays == 0) {
							putBack();
							return;
						}
						subArrays--;
						continue;
				}
			}
		}
	}

	//
	// Queries at current position
	//

	public boolean hasValue() {
		// Peeks at exactly one state and puts it back; unlike enterObject it does not skip a
		// DOCUMENT state.
		JSONStreamReader.ParseState state = next();
		putBack();
		return state == JSONStreamReader.ParseState.VALUE;
	}

	public boolean hasObject() {
		JSONStreamReader.ParseState state = next();
		putBack();
		return state == JSONStreamReader.ParseState.OBJECT;
	}

	public boolean hasArray() {
		JSONStreamReader.ParseState state = next();
		putBack();
		return state == JSONStreamReader.ParseState.ARRAY;
	}

	public Object getValue() {
		// Object and array probes are undone (state put back, context popped) before throwing, so
		// the walker still sits at the offending token.
		if (enterObject())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found object");
		}
		if (enterArray())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found array");
		}
		JSONStreamReader.ParseState state = next();
		if (state != JSONStreamReader.ParseState.VALUE)
		{
			putBack();
			throw new JSONWalkerException("Expected value, but found " + state.toString());
		}
		switch (reader.getValueType())
		{
			// A JSON null returns null without calling reader.nextValue.
			case NULL_VALUE :
				return null;
			case NUMBER_VALUE :
			case STRING_VALUE :
			case BOOLEAN_VALUE :
				return reader.nextValue();
			default :
				throw new JSONWalkerException("Expected value", state);
		}
	}

	/**
	 * @return A boolean value or {@code null}.
	 */
	public Boolean getBooleanValue() {
		if (enterObject())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found object");
		}
		if (enterArray())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found array");
		}
		JSONStreamReader.ParseState state = next();
		// Unlike getValue, a non-VALUE state is not put back here, so it stays consumed after the
		// exception.
		if (state != JSONStreamReader.ParseState.VALUE) {
			throw new JSONWalkerException("Expected boolean value", state);
		}
		switch (reader.getValueType()) {
			case NULL_VALUE:
				return null;
			case BOOLEAN_VALUE:
				return reader.nextBooleanValue();
			default:
				throw new JSONWalkerException("Expected boolean value", state);
		}
	}

	public boolean getBooleanValue(boolean defaultValue) {
		Boolean value = getBooleanValue();
		// A JSON null yields the default; for example null with defaultValue true returns true.
		return value != null ? value.booleanValue() : defaultValue;
	}

	public String getStringValue() {
		if (enterObject()) {
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found object");
		}
		if (enterArray()) {
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found array");
		}
		JSONStreamReader.ParseState state = next();
		if (state != JSONStreamReader.ParseState.VALUE) {
			throw new JSONWalkerException("Expected string value", state);
		}
		switch (reader.getValueType()) {
			case NULL_VALUE:
				return null;
			case STRING_VALUE:
				return reader.nextStringValue();
			default:
				// A value of another type, such as a number, is put back before throwing, unlike
				// in getBooleanValue and getDoubleValue.
				putBack();
				throw new JSONWalkerException("Expected string value", state);
		}
	}

	public Double getDoubleValue() {
		if (enterObject())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found object");
		}
		if (enterArray())
		{
			putBack();
			context.pop();
			throw new JSONWalkerException("Expected value but found array");
		}
		JSONStreamReader.ParseState state = next();
		if (state != JSONStreamReader.ParseState.VALUE) {
			throw new JSONWalkerException("Expected number value", state);
		}
		switch (reader.getValueType()) {
			case NULL_VALUE:
				return null;
			case NUMBER_VALUE:
				return reader.nextDoubleValue();
			default:
				throw new JSONWalkerException("Expected number value", state);
		}
	}


	/**
	 * One open context entry: the state that opened it and, for KEY entries only, the property
	 * name.
	 */
	protected class JsonElement
	{
		private final JSONStreamReader.ParseState state;

		private final String name;

		public JsonElement(JSONStreamReader.ParseState state, String name) {
			this.state = state;
			this.name = name;
		}

		public JsonElement(JSONStreamReader.ParseState state) {
			this(state, null);
		}

		@Override
		public String toString() {
			// Formats as the state alone, or as "KEY : name" when a name is set.
			StringBuffer b = new StringBuffer();
			b.append( state != null ? state.toString() : "");
			b.append( name != null ? " : " + name : "");
			return b.toString();
		}
	}

}
