/*
 * Stand-in for the rule-execution server host: what a service servlet instrumentation plugin is
 * created with.
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class DSServletInstrumentationRegisterArgs implements RegisterArgs
{
    private final DSServletContext context;

    public DSServletInstrumentationRegisterArgs(DSServletContext context)
    {
        this.context = context;
    }

    public DSServletContext getContext()
    {
        return context;
    }
}
