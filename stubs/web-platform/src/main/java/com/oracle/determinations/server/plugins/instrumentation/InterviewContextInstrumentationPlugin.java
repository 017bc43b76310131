/*
 * Stand-in for the rule-execution server host: an instrumentation plugin created for each
 * InterviewContext (see InterviewContextInstrumentationRegisterArgs); the host passes it the context's instrumentation
 * events through log(sender, event).
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

public interface InterviewContextInstrumentationPlugin extends InstrumentationPlugin, Plugin
{
    InterviewContextInstrumentationPlugin getInstance(InterviewContextInstrumentationRegisterArgs args);
}
