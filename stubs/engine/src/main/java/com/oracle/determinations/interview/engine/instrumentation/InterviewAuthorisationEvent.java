/*
 * Stand-in for the interview engine host: instrumentation event raised when an interview is authorised.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface InterviewAuthorisationEvent extends InstrumentationEvent
{
    String getAuthId();
}
