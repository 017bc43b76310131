/*
 * Stand-in for the web platform: handles {@link OnACSLogEvent}.
 */
package com.oracle.determinations.web.platform.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.handlers.PlatformEventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.eventmodel.events.OnACSLogEvent;

public interface OnACSLogEventHandler extends PlatformEventHandler, WebDeterminationsServletPlugin
{
    void handleEvent(Object sender, OnACSLogEvent event);
}
