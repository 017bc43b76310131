/*
 * Stand-in for the plug-in loading of the determinations server and web platform hosts: a web
 * app's plug-in registration file names one plug-in class a line (blank lines and lines starting
 * with '#' are skipped); the classes are registered, in that order, in a new plug-in registry.
 */
package com.oracle.determinations.runtime.host;

import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public final class PluginRegistration
{
    /** Context parameter naming the registration file (a web app path); default below. */
    public static final String REGISTRATION_PARAM = "plugin-registration";
    public static final String DEFAULT_REGISTRATION = "/WEB-INF/plugins.txt";

    private PluginRegistration()
    {
    }

    /** The registry of the plug-ins the web app's registration file names. */
    public static PluginRegistry load(ServletContext context) throws ServletException
    {
        String path = context.getInitParameter(REGISTRATION_PARAM);
        if (path == null)
        {
            path = DEFAULT_REGISTRATION;
        }
        PluginRegistry registry = new PluginRegistry();
        try (InputStream in = context.getResourceAsStream(path))
        {
            if (in == null)
            {
                throw new ServletException("Plug-in registration " + path + " not found");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#"))
                {
                    registry.addPlugins(line);
                }
            }
        }
        catch (IOException ex)
        {
            throw new ServletException("Cannot read plug-in registration " + path, ex);
        }
        return registry;
    }
}
