/*
 * Marker type for the argument object passed to each factory's getInstance method.
 */
package com.oracle.determinations.util.plugins;

public interface RegisterArgs {
}
