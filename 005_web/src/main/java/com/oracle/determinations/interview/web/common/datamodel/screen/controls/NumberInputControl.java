/*
 * Number-attribute input control that adds no behaviour of its own. Its type alone makes mapValues
 * report a parse failure as NumberValueFormatError.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * Native interview screen input control for number attributes.
 */
public class NumberInputControl extends LocalEngineAttributeInputControl
{
    public NumberInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl,parent,screen);
    }

}
