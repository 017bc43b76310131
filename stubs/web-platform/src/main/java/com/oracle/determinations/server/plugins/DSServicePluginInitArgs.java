/*
 * Stand-in for the rule-execution server host: what a service plugin is created with.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class DSServicePluginInitArgs implements RegisterArgs
{
    private final DSServletContext context;

    public DSServicePluginInitArgs(DSServletContext context)
    {
        this.context = context;
    }

    public DSServletContext getContext()
    {
        return context;
    }
}
