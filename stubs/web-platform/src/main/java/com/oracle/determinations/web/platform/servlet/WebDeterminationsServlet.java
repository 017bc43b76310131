/*
 * Stand-in for the web platform's interview servlet: plain. It creates its servlet plug-ins (the
 * authentication plug-in among them), raises the request and destroy events to them, and leaves the
 * interview routes to the code that drives 005's controllers.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.PlatformEventHandler;
import com.oracle.determinations.web.platform.eventmodel.events.OnACSLogEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnDestroyServletEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnACSLogEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnDestroyServletEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRequestEventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletRegisterArgs;
import com.oracle.determinations.web.platform.plugins.security.AuthenticationPlugin;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

public class WebDeterminationsServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final transient EventDispatcher eventDispatcher;
    private transient AuthenticationPlugin authenticationPlugin;

    public WebDeterminationsServlet()
    {
        Map<Class<?>, Class<?>> events = new HashMap<Class<?>, Class<?>>();
        events.put(OnRequestEvent.class, OnRequestEventHandler.class);
        events.put(OnACSLogEvent.class, OnACSLogEventHandler.class);
        events.put(OnDestroyServletEvent.class, OnDestroyServletEventHandler.class);
        eventDispatcher = new EventDispatcher(events);
    }

    /** Creates the servlet plug-ins of the registry and registers those that handle events. */
    public void loadPlugins(PluginRegistry registry)
    {
        List<WebDeterminationsServletPlugin> plugins = registry.instantiatePlugins(WebDeterminationsServletPlugin.class,
                new WebDeterminationsServletRegisterArgs(this));
        for (WebDeterminationsServletPlugin plugin : plugins)
        {
            if (plugin instanceof AuthenticationPlugin && authenticationPlugin == null)
            {
                authenticationPlugin = (AuthenticationPlugin) plugin;
            }
            if (plugin instanceof OnRequestEventHandler || plugin instanceof OnACSLogEventHandler
                    || plugin instanceof OnDestroyServletEventHandler)
            {
                eventDispatcher.registerHandler((PlatformEventHandler) plugin);
            }
        }
    }

    public AuthenticationPlugin getAuthenticationPlugin()
    {
        return authenticationPlugin;
    }

    public void fireRequest(WebDeterminationsServletRequest request, SessionContext context)
    {
        eventDispatcher.fireEvent(this, new OnRequestEvent(request, context));
    }

    /** Raises the log event for an answered request. */
    public void fireLog(WebDeterminationsServletRequest request, SessionContext context, String action, Response response)
    {
        eventDispatcher.fireEvent(this, new OnACSLogEvent(request, context, action, response));
    }

    @Override
    public void destroy()
    {
        eventDispatcher.fireEvent(this, new OnDestroyServletEvent());
        super.destroy();
    }
}
