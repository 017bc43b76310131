package com.oracle.determinations.util.json;

/**
 * An object that is represented as a valid JSON string.
 */
public interface JSONString
{

	/**
	 * <p>
	 * Render the content of this object to a string. The content rendered is expected to rigorously follow Javascript
	 * Object Notation (JSON) format so that the generated content can be consumed by any JSON consumer (specifically a
	 * JSON reader).
	 * </p>
	 *
	 * @return A string containing a valid JSON string with content specific to the implementation of this method
	 */
	public String toJSONString();

}
