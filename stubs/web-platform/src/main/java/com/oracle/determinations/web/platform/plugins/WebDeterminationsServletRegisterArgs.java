/*
 * Stand-in for the web platform: what a servlet plug-in is created with.
 */
package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.util.plugins.RegisterArgs;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServlet;

public class WebDeterminationsServletRegisterArgs implements RegisterArgs
{
    private final WebDeterminationsServlet servlet;

    public WebDeterminationsServletRegisterArgs(WebDeterminationsServlet servlet)
    {
        this.servlet = servlet;
    }

    public WebDeterminationsServlet getServlet()
    {
        return servlet;
    }
}
