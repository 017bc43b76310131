package com.oracle.determinations.util.plugins.events.handlers;

/**
 * Marker interface for all classes that handle events.
 */
public interface EventHandler {
}
