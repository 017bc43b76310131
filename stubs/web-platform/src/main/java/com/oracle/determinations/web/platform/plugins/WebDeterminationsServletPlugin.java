/*
 * Stand-in for the web platform: a plug-in created once per interview servlet.
 */
package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.util.plugins.Plugin;

public interface WebDeterminationsServletPlugin extends Plugin
{
    WebDeterminationsServletPlugin getInstance(WebDeterminationsServletRegisterArgs args);
}
