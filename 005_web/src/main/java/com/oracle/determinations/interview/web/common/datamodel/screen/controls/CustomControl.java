/*
 * Marker type for plugin-supplied controls, which the factory returns unchanged.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

public interface CustomControl extends Control {
}
