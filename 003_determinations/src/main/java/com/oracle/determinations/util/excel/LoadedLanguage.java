/*
 * Builds message text by filling numbered placeholders with parameters; getError also prefixes the
 * code, and getLanguage returns a new instance for any locale.
 */
package com.oracle.determinations.util.excel;

public class LoadedLanguage {
	
	public static LoadedLanguage getLanguage(String locale) {
		
		return new LoadedLanguage();
	}

	public String getText(String v, Object ... params ) {
		
		String text = v;
		
		// Each {n} is replaced with params[n], e.g. "Row {0} of {1}" with 3 and 7 gives "Row 3 of
		// 7".
		for(int idx = 0; idx < params.length; idx++)
			text = text.replace("{" + idx + "}", String.valueOf(params[idx]));
		
		return text;
	}
	public String getError(String code, String message, Object ... params) {
		
		String text = code + ": " + message;
		
		for(int idx = 0; idx < params.length; idx++)
			text = text.replace("{" + idx + "}", String.valueOf(params[idx]));
		
		return text;
	}

}
