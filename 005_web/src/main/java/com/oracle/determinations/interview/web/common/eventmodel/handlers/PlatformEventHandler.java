/*
 * Merges the session plugin contract and the generic event handler contract into one type, and
 * declares nothing further.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.util.plugins.events.handlers.EventHandler;

public interface PlatformEventHandler extends PlatformSessionPlugin, EventHandler {

}
