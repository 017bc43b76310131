/*
 * Stand-in for the rule-execution server host: an instrumentation plugin of the SOAP service
 * servlet; the host passes it the service instrumentation events through log(sender, event).
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.util.plugins.Plugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationPlugin;

public interface DSServletInstrumentationPlugin extends InstrumentationPlugin, Plugin
{
    DSServletInstrumentationPlugin getInstance(DSServletInstrumentationRegisterArgs args);
}
