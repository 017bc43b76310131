package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

/**
 * Marker interface for event instrumentation raised by session contexts.
 */
public interface SessionContextInstrumentationEvent extends InstrumentationEvent
{

}
