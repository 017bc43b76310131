/*
 * Stand-in for the rule-execution server host: handles {@link DSConfigChangeEvent}, the change of a
 * server setting that the config provider plug-in reports.
 */
package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface DSConfigChangeEventHandler extends EventHandler
{
    void handleEvent(Object sender, DSConfigChangeEvent event);
}
