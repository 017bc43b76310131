package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Any class that takes the log request should implement this interface.
 */
public interface InstrumentationPlugin {
	/**
	 * May be called from several threads at once, so implementations must handle concurrent calls.
	 */
	public abstract void log(Object sender, InstrumentationEvent event);
}
