/*
 * Turns an engine control's text style into the style names used for a label: the text style comes
 * from the wrapped interview control, and a "Question" style also changes the outer style. Only
 * these two style methods are overridden.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.util.text.StringUtils;

/**
 * Label Control Implementation
 */
public class LabelControl extends LocalEngineControl {
	
	public LabelControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
	}
	
	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineControl#getTextStyle()
	 */
	@Override
	public String getTextStyle() {
		// Null gives "label", exactly "Question" gives "question", and any other style has its
		// spaces removed, so "Heading 1" becomes "Heading1".
		String textStyle = iCtrl.getTextStyle();
		if(textStyle == null) {
			return "label";
		}
		else if(textStyle.equals("Question")) {
			return "question";
		}
		else {
			return StringUtils.replace(iCtrl.getTextStyle(), " ", "");
		}
		
	}
	
	
	@Override
	public String getOuterStyle() {
		String textStyle = iCtrl.getTextStyle();
		// The null check comes first so that equals is never called on a missing style; only
		// "Question" appends the extra class to the inherited "control-item" default.
		if(textStyle != null && textStyle.equals("Question")) {
			return super.getOuterStyle()+" opm-control-item-question-label";
		} 
		return super.getOuterStyle();
	}


}
