/*
 * Currency input inherits number input unchanged; the factory maps currency engine controls to
 * this class.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

public class CurrencyInputControl extends NumberInputControl {
   public CurrencyInputControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
      super(ctrl, parent, screen);
   }
}
