/*
 * Stand-in for the interview engine host: instrumentation events about an interview screen.
 */
package com.oracle.determinations.interview.engine.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public interface InterviewScreenInstrumentationEvent extends InstrumentationEvent
{
    InterviewScreen getInterviewScreen();
}
