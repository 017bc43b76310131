/*
 * Stand-in for the rule-execution server host: an interview session has started.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public class InterviewContextStartNewSessionEvent implements InstrumentationEvent
{
}
