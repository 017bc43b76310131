/*
 * Marker type for plugin-supplied controls that also act as attribute inputs.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

public interface CustomInputControl extends CustomControl, AttributeInputControl {
}
