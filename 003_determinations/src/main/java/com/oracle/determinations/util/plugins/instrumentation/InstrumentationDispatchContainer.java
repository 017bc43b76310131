package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Simple interface to help extending classes use the InstrumentationUtils class.
 */
public interface InstrumentationDispatchContainer {
	/**
	 * May return null, in which case InstrumentationUtils drops the event without logging it.
	 */
	public abstract InstrumentationDispatcher getInstrumentationDispatcher();
}
