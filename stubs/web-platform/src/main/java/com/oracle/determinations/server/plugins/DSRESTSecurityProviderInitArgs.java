/*
 * Stand-in for the rule-execution server host: what a REST security provider is created with.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class DSRESTSecurityProviderInitArgs implements RegisterArgs
{
    private final DSServletContext context;

    public DSRESTSecurityProviderInitArgs(DSServletContext context)
    {
        this.context = context;
    }

    public DSServletContext getContext()
    {
        return context;
    }
}
