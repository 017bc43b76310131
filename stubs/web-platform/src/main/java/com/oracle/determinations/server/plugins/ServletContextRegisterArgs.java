/*
 * Stand-in for the rule-execution server host: what a servlet-level plugin is registered with.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class ServletContextRegisterArgs implements RegisterArgs
{
    private final DSServletContext context;

    public ServletContextRegisterArgs(DSServletContext context)
    {
        this.context = context;
    }

    public DSServletContext getContext()
    {
        return context;
    }
}
