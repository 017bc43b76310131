/*
 * Turns a character stream into JSON values one character at a time and tracks index, line and
 * column for error messages. next and back form a one-character pushback that every other reading
 * method builds on. nextValue looks at the first non-blank character and hands '{' and '[' back to
 * the JSONObject and JSONArray constructors, which call back into this tokener. All methods share
 * the position and pushback state.
 */
package com.oracle.determinations.util.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON text from a string or a stream and gives its values: {@link JSONObject}, {@link JSONArray},
 * String, Boolean, Number or {@link JSONObject#NULL}. Streams are read as UTF-8. Errors are reported as
 * {@link JSONParseException} with the position in the text.
 */
public class JSONTokener
{

	private final Reader reader;

	/** index of the next character */
	private long index = 0;

	private long line = 1;

	private long column = 1;

	/** column before the last line break read, to step back over it */
	private long previousColumn = 0;

	/**
	 * The last character read, or -1 after the end; back replays it.
	 */
	private int previous = -1;

	private boolean usePrevious = false;

	private boolean eof = false;

	public JSONTokener(Reader reader) {
		this.reader = reader.markSupported() ? reader : new BufferedReader(reader);
	}

	public JSONTokener(String text) {
		this(new StringReader(text));
	}

	public JSONTokener(InputStream in) {
		this(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * @return the next character, or 0 at the end of the text
	 */
	public char next() {
		int c;
		// A pushed-back character is replayed here and counted again, because back undid its
		// index, line and column.
		if (usePrevious) {
			usePrevious = false;
			c = previous;
		}
		else {
			try {
				c = reader.read();
			}
			catch (IOException ex) {
				throw new JSONParseException(ex, position());
			}
		}
		// At the end, 0 is returned and previous is set to -1, so a later back does nothing and
		// the end is reported again.
		if (c < 0) {
			eof = true;
			previous = -1;
			return 0;
		}
		index++;
		if (c == '\n') {
			// The column before the line break is kept so back can restore it; one saved value is
			// enough because only one step back is allowed.
			previousColumn = column;
			line++;
			column = 1;
		}
		else {
			column++;
		}
		previous = c;
		return (char) c;
	}

	/**
	 * Steps back one character, so that the next call to {@link #next()} gives it again. Only one step back
	 * is possible.
	 */
	public void back() {
		if (usePrevious) {
			throw new JSONException("Stepping back two steps is not supported");
		}
		if (previous < 0) {
			// at the end: next() gives the end again
			return;
		}
		usePrevious = true;
		index--;
		if (previous == '\n') {
			line--;
			column = previousColumn;
		}
		else {
			column--;
		}
	}

	public boolean end() {
		// While a pushed-back character is still pending, the text has not run out for the caller.
		return eof && !usePrevious;
	}

	/**
	 * @return the next character that is not white space, or 0 at the end of the text
	 */
	public char nextClean() {
		for (;;) {
			char c = next();
			// Every character up to and including space counts as white space, so tabs and line
			// breaks are skipped; a NUL in the text also returns 0 and looks like the end.
			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	/**
	 * Reads the rest of a quoted string, up to the closing quote.
	 *
	 * @param quote the quote character that opened the string (" or ')
	 */
	public String nextString(char quote) {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = next();
			switch (c) {
				case 0:
					// A 0 that is not the end is a NUL character in the text, and it is kept.
					if (eof) {
						throw syntaxError("Unterminated string");
					}
					sb.append(c);
					break;
				// Raw line breaks may not appear inside a string; they must be written as \n or \r
				// escapes.
				case '\n':
				case '\r':
					throw syntaxError("Unterminated string");
				case '\\':
					c = next();
					switch (c) {
						case 'b':
							sb.append('\b');
							break;
						case 't':
							sb.append('\t');
							break;
						case 'n':
							sb.append('\n');
							break;
						case 'f':
							sb.append('\f');
							break;
						case 'r':
							sb.append('\r');
							break;
						case 'u':
							StringBuilder hex = new StringBuilder(4);
							// Exactly four characters are taken; if the text ends early, the NUL
							// characters from next make parseInt fail and raise the error.
							for (int i = 0; i < 4; i++) {
								hex.append(next());
							}
							try {
								sb.append((char) Integer.parseInt(hex.toString(), 16));
							}
							catch (NumberFormatException ex) {
								throw syntaxError("Illegal escape \\u" + hex);
							}
							break;
						case '"':
						case '\'':
						case '\\':
						case '/':
							sb.append(c);
							break;
						default:
							throw syntaxError("Illegal escape '\\" + c + "'");
					}
					break;
				default:
					// The other quote mark is ordinary text, so 'say "hi"' reads without escapes.
					if (c == quote) {
						return sb.toString();
					}
					sb.append(c);
			}
		}
	}

	/**
	 * Reads the next value: an object, an array, a string, a number, true, false or null. Unquoted text
	 * that is none of these is given as a string.
	 */
	public Object nextValue() {
		char c = nextClean();
		switch (c) {
			case '{':
				// The opening brace or bracket is pushed back because the constructors read and
				// check it themselves.
				back();
				return new JSONObject(this);
			case '[':
				back();
				return new JSONArray(this);
			case '"':
			case '\'':
				return nextString(c);
			default:
				back();
				String text = nextUnquoted();
				if (text.isEmpty()) {
					// Nothing readable came before a delimiter, either at the end of the text or
					// in input like {"a":} where '}' comes first.
					throw syntaxError(eof ? "Unexpected end of text" : "Missing value");
				}
				return JSONObject.stringToValue(text);
		}
	}

	/**
	 * Reads unquoted text up to white space or one of ,:]}/\"[{;=#
	 */
	String nextUnquoted() {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = next();
			if (c == 0 || c <= ' ' || ",:]}/\\\"[{;=#".indexOf(c) >= 0) {
				// The delimiter is pushed back so the caller reads it next, e.g. the ',' after a
				// number.
				back();
				return sb.toString().trim();
			}
			sb.append(c);
		}
	}

	/**
	 * @return the position of the next character
	 */
	public ParsePosition position() {
		// After back, the position points at the replayed character again.
		return new ParsePosition(index, line, column);
	}

	/**
	 * @return an exception for a syntax error at the current position
	 */
	public JSONParseException syntaxError(String message) {
		return new JSONParseException(message, position());
	}

	@Override
	public String toString() {
		return position().getPositionDetails();
	}
}
