/*
 * Stand-in for the web platform: handles {@link OnRequestEvent}.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.handlers.PlatformEventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;

public interface OnRequestEventHandler extends PlatformEventHandler, WebDeterminationsServletPlugin
{
    void handleEvent(Object sender, OnRequestEvent event);
}
