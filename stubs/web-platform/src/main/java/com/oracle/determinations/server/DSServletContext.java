/*
 * Stand-in for the rule-execution server host: the servlet's context as plugins see it.
 */
package com.oracle.determinations.server;

public class DSServletContext
{
    private final DSConfiguration config;

    public DSServletContext(DSConfiguration config)
    {
        this.config = config;
    }

    public DSConfiguration getConfig()
    {
        return config;
    }
}
