/*
 * Stand-in for the rule-execution server host: an instrumentation plugin created for each
 * BatchContext (see BatchContextInstrumentationRegisterArgs); the host passes it the context's instrumentation
 * events through log(sender, event).
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

public interface BatchContextInstrumentationPlugin extends InstrumentationPlugin, Plugin
{
    BatchContextInstrumentationPlugin getInstance(BatchContextInstrumentationRegisterArgs args);
}
