/*
 * Adds no members of its own and places the web platform's events under the generic plugin Event
 * type.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.util.plugins.events.Event;

public interface PlatformEvent extends Event {

}
