/*
 * Boolean input control that reports whether its value, or its default when editable, is true,
 * false or uncertain.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

public class BooleanInputControl extends LocalEngineAttributeInputControl {

    public BooleanInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
    }
    
    public boolean isTrue() {
        // When the control is editable and has no value, the default is shown. A read-only control
        // reports only its actual value, so its default never appears.
        if ((val == null && !isReadOnly())) {
            return Boolean.TRUE.equals(defaultVal);
        } else {
            return Boolean.TRUE.equals(val);
        }
    }
    
    public boolean isFalse() {
        if ((val == null && !isReadOnly())) {
            return Boolean.FALSE.equals(defaultVal);
        } else {
            return Boolean.FALSE.equals(val);
        }
    }
    
    /**
     * When there is no value and no usable default, the control counts as uncertain unless it is
     * mandatory.
     */
    public boolean isUncertain() {
        if (val != null) {
            return (val == Uncertain.INSTANCE);
        } else {
            if (defaultVal != null && !isReadOnly()) {
                return (defaultVal == Uncertain.INSTANCE);
            } else {
                return !isMandatory();
            }
        }
    }

    @Override
    public boolean isSelectionInput() {
        // Radio button and checkbox types, compared case-insensitively, are never selection
        // inputs; other types defer to the parent class.
        if (getInputType().equalsIgnoreCase("Radiobutton") || getInputType().equalsIgnoreCase("checkbox")) {
            return false;
        } 
        return super.isSelectionInput();
    }

}
