package com.oracle.determinations.util.plugins.instrumentation;

/**
 * This class has utilities to assist with classes that use the event log. Classes should contain an InstrumentationDispatcher and push the responsibility of dispatching the event to the utility encapsulating the details of the plugin architecture.
 */
public class InstrumentationUtils {
	private InstrumentationUtils() {
		
	}
	
	/**
	 * The container itself is passed as the sender.
	 */
	public static final void log(InstrumentationDispatchContainer container, InstrumentationEvent e) {
		log(container, container, e);
	}
	
	public static final void log(InstrumentationDispatchContainer container, Object sender, InstrumentationEvent e) {
		// A null container, null event or null dispatcher makes this a silent no-op.
		if (container != null && e != null) {
			InstrumentationDispatcher dispatcher = container.getInstrumentationDispatcher();
			if (dispatcher != null)
				dispatcher.log(sender, e);
		}
	}
}
