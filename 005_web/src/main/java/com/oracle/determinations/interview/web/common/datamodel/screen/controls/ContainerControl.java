/*
 * Group control for a container; the outer CSS style is always "opm-container", and the layout
 * direction comes from the engine control.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ContainerInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

public class ContainerControl extends LocalEngineGroupControl {

    public ContainerControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
        super(ctrl, parent, screen);
        // The cast throws ClassCastException if ctrl is not a ContainerInterviewControl.
        ContainerInterviewControl ctrlInst = (ContainerInterviewControl) ctrl;
    }

    public String getOuterStyle() {
        return "opm-container";
    }

    public boolean isHorizontalLayout() {
        ContainerInterviewControl ctrlInst = (ContainerInterviewControl) iCtrl;
        return ctrlInst.isHorizontalLayout();
    }
}
