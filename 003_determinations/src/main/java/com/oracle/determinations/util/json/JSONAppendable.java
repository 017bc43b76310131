package com.oracle.determinations.util.json;

import java.io.IOException;

/**
 * An object that can be rendered to an appendable.
 */
public interface JSONAppendable
{

	/**
	 * <p>
	 * Render the content of this object to an appendable. The content rendered is expected to rigorously follow
	 * Javascript Object Notation (JSON) format so that the generated content can be consumed by any JSON consumer
	 * (specifically a JSON reader).
	 * </p>
	 *
	 * @param out
	 *            The location to receive the content of this object rendered out as a JSON string
	 * @throws IOException
	 *             if a problem occurs writing out content
	 * @throws JSONException
	 *             if a problem occurs converting some part of this object to its JSON string equivalent
	 */
	public void appendJSON(Appendable out) throws IOException, JSONException;

}
