package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.StateExpression;

/**
 * Data crunch structure to help with the initial transformation
 * of a dynamic state rule.
 */
public final class LocalDynamicStateRule {
	private final LocalEngineControl ctrl;
	private StateExpression hideIfExpr = null;
	private LocalEngineAttributeInputControl hideIfAttrCtrl = null;
	private StateExpression readOnlyIfExpr = null;
	private LocalEngineAttributeInputControl readOnlyIfAttrCtrl = null;
	private StateExpression optionalIfExpr = null;
	private LocalEngineAttributeInputControl optionalIfAttrCtrl = null;
	/**
	 * The default and current states are fixed at construction; only the expressions can be set
	 * later, and a later call replaces an earlier one.
	 */
	private final ControlState defaultState;
	private final ControlState currentState;
	
	public LocalDynamicStateRule(
			LocalEngineControl ctrl, 
			ControlState defaultState, 
			ControlState currentState
	) {
		this.ctrl = ctrl;
		this.defaultState = defaultState;
		this.currentState = currentState;
	}
	
	/**
	 * Set the hide-if expression for this dynamic state rule
	 * 
	 * @param expr State expression
	 * @param attrCtrl Referenced attribute control
	 */
	public void setHideIfExpression(ClientEvalExpression expr, LocalEngineAttributeInputControl attrCtrl) {
		// The expression must actually be a StateExpression; any other ClientEvalExpression throws
		// ClassCastException.
		hideIfExpr = (StateExpression)expr;
		hideIfAttrCtrl = attrCtrl;
	}

	/**
	 * Set the read-only-if expression for this dynamic state rule
	 * 
	 * @param expr State expression
	 * @param attrCtrl Referenced attribute control
	 */
	public void setReadOnlyIfExpression(ClientEvalExpression expr, LocalEngineAttributeInputControl attrCtrl) {
		// Same rule as hide-if: only StateExpression instances are accepted.
		readOnlyIfExpr = (StateExpression)expr;
		readOnlyIfAttrCtrl = attrCtrl;
	}

	/**
	 * Set the optional-if expression for this dynamic state rule
	 * 
	 * @param expr State expression
	 * @param attrCtrl Referenced attribute control
	 */
	public void setOptionalIfExpression(ClientEvalExpression expr, LocalEngineAttributeInputControl attrCtrl) {
		// Same rule as hide-if: only StateExpression instances are accepted.
		optionalIfExpr = (StateExpression)expr;
		optionalIfAttrCtrl = attrCtrl;
	}
	
	public LocalEngineControl getCtrl() {
		return ctrl;
	}
	
	public ControlState getDefaultState() {
		return defaultState;
	}
	
	public ControlState getCurrentState() {
		return currentState;
	}
	
	public StateExpression getHideIfExpr() {
		return hideIfExpr;
	}
	
	public LocalEngineAttributeInputControl getHideIfAttrCtrl() {
		return hideIfAttrCtrl;
	}
	
	public StateExpression getReadOnlyIfExpr() {
		return readOnlyIfExpr;
	}
	
	public StateExpression getOptionalIfExpr() {
		return optionalIfExpr;
	}
	
	public LocalEngineAttributeInputControl getReadOnlyIfAttrCtrl() {
		return readOnlyIfAttrCtrl;
	}
	
	public LocalEngineAttributeInputControl getOptionalIfAttrCtrl() {
		return optionalIfAttrCtrl;
	}
}
