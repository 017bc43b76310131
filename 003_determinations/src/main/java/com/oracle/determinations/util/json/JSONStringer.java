package com.oracle.determinations.util.json;

/**
 * <p>
 * Builds JSON strings
 * </p>
 */
public class JSONStringer extends JSONWriter
{

	/** Default constructor */
	public JSONStringer() {
		super(new StringBuilder());
	}


	/**
	 * @see com.oracle.determinations.util.json.JSONWriter#close()
	 */
	@Override
	public void close() {
		try {
			super.close();
		}
		catch (RuntimeException rt) {
			throw rt;
		}
		catch (Exception ex) {
			// The cause is not attached; closing a StringBuilder-backed writer is not expected to
			// fail, and runtime exceptions are passed through unchanged above.
			throw new IllegalStateException("Should not have a problem closing StringBuilder");
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// 'd' marks a writer that has finished writing
		return (mode == 'd') ? writer.toString() : null;
	}

}
