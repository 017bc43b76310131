/*
 * A plugin that implements this is called with the sender object and the OnRenderScreenEvent it
 * should handle.
 */
package com.oracle.determinations.interview.web.common.eventmodel.handlers;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;

public interface OnRenderScreenEventHandler extends PlatformEventHandler {
    void handleEvent(final Object sender, final OnRenderScreenEvent event);
}
