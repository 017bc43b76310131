/*
 * Mapping exception for an endpoint type that is not among the accepted types, with its message
 * built by a static helper before the superclass constructor runs.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

public class InvalidMappingTypeException extends MappingException {
	
	private static final long serialVersionUID = 537117477548054315L;

	public InvalidMappingTypeException(String[] expTypes, String actType) {
		super(getMessage(expTypes, actType));
	}
	
	private static String getMessage(String[] expTypes, String actType){		
		String types = "";
		
		// Joins the expected types with commas and no spaces, e.g. {"a","b"} gives "a,b"; an empty
		// array gives an empty list in the message.
		for(int i=0; i<expTypes.length; i++) {
			if (i != 0)
				types += ",";
			types += expTypes[i];
		}
		
		return "Invalid Mapping. Expected compatible with  '" + types + "' but was '" + actType + "'.";
	}

}
