package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.instrumentation.InterviewScreenInstrumentationEvent;

/**
 * Marker interface for event instrumentation raised by session contexts, related to screen submits and responses.
 */
public interface SessionContextScreenEvent extends InterviewScreenInstrumentationEvent, SessionContextInstrumentationEvent
{

}
