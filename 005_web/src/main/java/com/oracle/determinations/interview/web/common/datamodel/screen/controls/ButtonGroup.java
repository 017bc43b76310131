/*
 * Groups buttons or other controls in insertion order, exposes them as a read-only list, and can
 * search them by raw id, including inside nested containers. A right-alignment flag starts false
 * and is only stored for callers to read.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ButtonGroup extends LocalControl implements GroupControl {

    private ArrayList<Control> controls = new ArrayList<Control>();
    private boolean rightAligned = false;
    
    public ButtonGroup(boolean visible, String rawId, String rawText, String textStyle, Map<String, String> properties, 
            ControlContainer parent, NativeScreen screen) {
        super(visible ? ControlState.ENABLED : ControlState.HIDDEN, rawId, rawText, textStyle, properties, parent, screen);
    }

    @Override
    public List<Control> getControls() {
        return Collections.unmodifiableList(controls);
    }

    @Override
    public void addControl(Control ctrl) {
        controls.add(ctrl);
    }

    public boolean isRightAligned() {
        return this.rightAligned;
    }
    
    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }
    
    /**
     * Depth-first search that returns the first control whose raw id matches, checking each child
     * before its own children, or null when none matches. For a group holding X and a container Y
     * that holds Z, a search for "Z" checks X, then Y, then finds Z inside Y.
     */
    @Override
    public Control getControl(String id) {
        for (Control ctrl : controls) {
            if (ctrl.getRawId().equals(id)) {
                return ctrl;
            }
            if (ctrl instanceof ControlContainer) {
                Control found = ((ControlContainer) ctrl).getControl(id);
                if (found != null) {
                    return found;
                }
            }            
        }
        return null;
    }
    
}
