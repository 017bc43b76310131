/*
 * Presents an engine entity group as a container of per-instance controls. It keeps the group's
 * display style and entity name from construction. The error, warning and column-hiding checks are
 * handed to the static helpers on ContainmentRelationshipControl, so both group kinds share one
 * rule. Add and remove buttons are never offered.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.EntityGroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * Controller implementation of the entity group control (as it appears in screens).
 * Will expose the chosen display style for the children relative to the group.
 */
public class EntityGroupControl extends LocalEngineGroupControl {
    private String displayStyle;
    private String entityId;
    
    
    /**
     * Default constructor
     * @param ctrl
     * @param parent
     */
    public EntityGroupControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        // Both values are read once, so later changes on the engine control are not reflected
        // here.
        displayStyle = ((EntityGroupInterviewControl)ctrl).getDisplayStyle();
        entityId = ((EntityGroupInterviewControl)ctrl).getEntity().getName();
    }
    
    public String getDisplayStyle() {
        return displayStyle;
    }
    
    public String getRawEntityId() {
        return entityId;
    }
    
    /**
     * Always false, so this group never offers add or remove actions for its instances.
     */
    public boolean isShowAddRemove() {
        return false;
    }

    public boolean errorsInInstances() {
        return ContainmentRelationshipControl.errorsInControl(this);
    }
    
    public boolean warningsInInstances() {
        return ContainmentRelationshipControl.warningsInControl(this);
    }

    /**
     * controlIdx is passed through unchanged to the shared helper.
     */
    public boolean colAlwaysHidden(int controlIdx) {
        return ContainmentRelationshipControl.isColAlwaysHidden(this, controlIdx);
    }

    public boolean isInstanceGroupControl() {
        return true;
    }

    /**
     * Returns null when the children are absent or empty, which is the same case in which
     * hasFirstControl returns false.
     */
    public Object getFirstControl() {
        if (controls == null || controls.size() == 0) {
            return null;
        }
        else {
            return controls.get(0);
        }        
    }
    
    public boolean hasFirstControl() {
        if (controls == null || controls.size() == 0) { 
            return false;    
        }
        else { 
            return true;
        }
    }
}
