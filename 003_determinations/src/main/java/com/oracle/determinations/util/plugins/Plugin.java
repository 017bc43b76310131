/*
 * Marker type that every plugin factory class must implement.
 */
package com.oracle.determinations.util.plugins;

public interface Plugin {
}
