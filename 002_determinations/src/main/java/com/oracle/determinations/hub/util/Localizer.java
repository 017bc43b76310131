package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.model.DisplayableMessage;
import com.oracle.determinations.util.text.HTMLUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates a Properties file with the original string and the translated string.
 *
 */
public final class Localizer {

	private final Locale locale;
	private final Properties translations;

	public Localizer(Locale locale, Properties translations) {

		// Only the locale is required; null translations make every lookup return its input.
		if (locale == null) {
			throw new IllegalArgumentException("locale cannot be null");
		}

		// translations can be null, which can occur for the default locale or if a translations are not available for the requested locale.
		this.translations = translations;

		this.locale = locale;
	}

	/**
	 * Returns the locale associated with the strings in this Localizer
	 */
	public Locale getLocale() {
		return locale;
	}

	/** Matches numeric argument placeholders such as <code>{0}</code>. */
	static Pattern formatPattern= Pattern.compile("\\{([0-9]+)\\}");
	
	/**
	 * @param pattern the pattern to use
	 * @param args the arguments to plug into the pattern
	 * @return the formatted pattern
	 */
	static String format(String pattern, Object[] args) {
		
		Matcher matcher= formatPattern.matcher(pattern);
		int base= 0;
		StringBuilder builder= new StringBuilder();
		while (matcher.find()) {
			builder.append(pattern.substring(base, matcher.start()));
			// The digits between the braces; e.g. "{12}" gives 12.
			int idx= Integer.parseInt(pattern.substring(matcher.start()+1, matcher.end()-1));
			// Placeholders with no matching argument, or a null argument array, are kept as
			// literal text, e.g. "{3}" with two args stays "{3}".
			if (args == null || idx < 0 || idx >= args.length) {
				builder.append(pattern.substring(matcher.start(), matcher.end()));
			}
			else {
				builder.append(args[idx]);
			}
			base= matcher.end();
		}
		builder.append(pattern.substring(base));
		
		// return the built up string with the arguments substituted
		 return builder.toString();
	}

	/**
	 * Query on the main string that will be converted to the Java locale.
	 * If the string does not exist in the property files, then the string will be returned as-is.
	 * @param wm the message to localize and format with its arguments
	 * @return String that has been localized using the localizing strings.
	 */
	public String localize( DisplayableMessage wm ) {
		// Already-formatted messages skip both lookup and substitution, so their text is never
		// treated as a translation key.
		if (wm.isLocalizedAndFormatted()) {
			return wm.getMessageUnformatted();
		}
		String messageText= localizeInternal(wm.getMessageUnformatted());

		return format(messageText, wm.getMessageArgs());
	}

	/**
	 * Query on the main string that will be converted to the Java locale.
	 * If the string does not exist in the property files, then the string will be returned as-is.
	 * @param source the string to look up
	 * @return String that has been localized using the localizing strings.
	 */
	public String localizeInternal( String source ) {
		if (translations == null) {
			return source;
		}

		// The unformatted text is the property key, so the lookup happens before arguments are
		// substituted.
		String local = translations.getProperty(source);
		if (local != null) {
			return local;
		}

		return source;
	}
	
	/**
	 * Returns a HTML serialisation of the input text. Supplied text is expected to be English text with XML tags in it
	 * and is localized if there is a string available.
	 * 
	 * Does not support self-closing tags or attributes on tags.
	 * 
	 * Input can include HTML tags and placeholders for arguments:
	 * <pre>
	 *    <0>Status Message: {1} <2></0>
	 * </pre>
	 * which would result in a wrapping "<b></b>" tag and a span element.
	 * 
	 * @param msg the message to translate
	 * @return the HTML string
	 */
	public String html(DisplayableMessage msg) {
		return html(msg.getMessageUnformatted(), msg.getMessageArgs());
	}
	
	/**
	 * Returns a HTML serialisation of the input text. Supplied text is expected to be English text with XML tags in it
	 * and is localized if there is a string available.
	 * 
	 * Does not support self-closing tags or attributes on tags.
	 * 
	 * Input can include HTML tags and placeholders for arguments:
	 * <pre>
	 *    <0>Status Message: {1} <2></0>
	 * </pre>
	 * which would result in a wrapping "<b></b>" tag and a span element.
	 * 
	 * @param englishText the text to translate for presentation in HTML, with possible tags embedded and arguments
	 * @param args any args that need substitution or for existing tags not to be stripped
	 * @return the HTML string
	 */
	public String html(String englishText, Object... args) {

		String text= englishText;
		if (translations != null) {
			String localisedText= translations.getProperty(text);
			if( localisedText != null ) {
				text = localisedText;
			}
		}

		// pos is a one-element array so the helper parsers can advance a shared cursor.
		StringBuilder out = new StringBuilder( text.length() );
		int[] pos = { 0 };

		loop:
		while (pos[0] < text.length()) {

			// numeric arg like <0> or </0>
			if (parseChar(text, pos, '<')) {

				boolean closeTag= parseChar(text, pos, '/');
				int argIdx= requireInt(text, pos);
				requireChar(text, pos, '>');
				if (closeTag) {
					// An index beyond args, or a missing argument, throws; unlike format, there is
					// no literal fallback.
					out.append(buildCloseTag(args[argIdx].toString()));
				} else {
					out.append(args[argIdx]);
				}
				continue loop;
			}

			if (parseChar(text, pos, '{')) {

				int argIdx= requireInt(text, pos);
				requireChar(text, pos, '}');
				// Argument values in braces are HTML-encoded, unlike tag arguments.
				out.append(HTMLUtils.encode(args[argIdx].toString()));
				continue loop;
			}

			out.append(text.charAt(pos[0]++));
			continue loop;
		}

		return out.toString();
	}

	/**
	 * Returns the close tag from an input tag, that is "<tag>" returns "</tag>" with tag being any alpha string
	 * @param openTag the open tag to convert
	 * @return the the close tag converted from the open tag
	 */
	private static String buildCloseTag(String openTag) {

		int endTagName= 1;
		// The tag name runs from index 1 while letters continue; e.g. "<span class=x>" gives
		// "</span>".
		while (endTagName < openTag.length() && Character.isLetter(openTag.charAt(endTagName))) {
			endTagName+= 1;
		}

		return "</" + openTag.substring(1, endTagName) + ">";
	}

	/**
	 * Parses an integer value from the given position in the input string
	 * @param text - the input string to parse
	 * @param ioPos - the position of the string to parse, updated to be after the int when returned
	 * @return the int value read at the given position
	 * @throws RuntimeException if there is no integer value to read
	 */
	private static int requireInt( String text, int[] ioPos ) {

		int pos= ioPos[0];
		int value= 0;

		// first digit
		if (pos < text.length() && Character.isDigit(text.charAt(pos))) {

			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {

				// There is no overflow check, so a very long digit run wraps around.
				value= value*10 + text.charAt(pos)-'0';
				pos+= 1;
			}

			ioPos[0]= pos;
			return value;
		}

		throw new RuntimeException( "missing argument index" );
	}

	/**
	 * Ensures that the given character is the next in the input string
	 * @param text - the input string to parse
	 * @param ioPos - the position of the string to parse, updated to be after the char when returned
	 * @param expectedChar - the char to compare to the next char in the input string
	 */
	private static void requireChar( String text, int[] ioPos, char expectedChar ) {

		if (!parseChar(text, ioPos, expectedChar)) {
			throw new RuntimeException("Missing '" + expectedChar + "' at position " + ioPos[0]);
		}
	}

	/**
	 * Reads the given character from the input string.
	 * @param text - the input string to parse
	 * @param ioPos - the position of the string to parse, updated to be after the char when returned
	 * @param expectedChar - the char to compare to the next char in the input string
	 * @return true if the character was read and advanced the input string
	 */
	private static boolean parseChar( String text, int[] ioPos, char expectedChar ) {

		if ( ioPos[0] < text.length() && text.charAt(ioPos[0]) == expectedChar) {

			ioPos[0]++;
			return true;
		}

		return false;
	}

	/**
	 * Convenience method to allow arguments to be passed in an ArrayList instead of an array.
	 * @param text the template text
	 * @param argsArray a list of arguments
	 * @return the substituted text
	 */
	public String html(String text, ArrayList<Object> argsArray) {
		if (argsArray != null) {
			return html(text, argsArray.toArray());
		} else {
			return html(text);
		}
	}
}
