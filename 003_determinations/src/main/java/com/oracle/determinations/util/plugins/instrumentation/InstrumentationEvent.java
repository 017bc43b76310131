package com.oracle.determinations.util.plugins.instrumentation;

/**
 * Marker interface for all classes that log events.
 */
public interface InstrumentationEvent {
}
