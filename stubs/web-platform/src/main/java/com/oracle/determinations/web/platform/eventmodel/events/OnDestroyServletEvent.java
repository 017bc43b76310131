/*
 * Stand-in for the web platform: raised when the interview servlet is taken out of service.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.interview.web.common.eventmodel.events.PlatformEvent;

public class OnDestroyServletEvent implements PlatformEvent
{
}
