package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ExplanationNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.ScreenModelException;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.util.URI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * ExplanationNodeControl implementation
 */
public class ExplanationNodeControl extends LocalEngineGroupControl {
	
	/* Implementation specific fields */
	private boolean isBaseLevel;
	private boolean isLeaf;
	private boolean isUserSet;
	private boolean isAlreadyProven;
	
	private String rawRefId;
	private URI uri;
	private List ruleTags;

	/**
	 * Construct an ExplanationNodeControl
	 * 
	 * @param ctrl InterviewControl to base the control on
	 * @param parent Parent control
	 * @param screen Owner screen
	 */
	public ExplanationNodeControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
	
		// The check runs after super() has already built the base control, so a wrong control type
		// fails here rather than during the cast below.
		if(!(ctrl instanceof ExplanationNodeInterviewControl)) {
			throw new ScreenModelException("Expected control of type DecisionReportNodeInterviewControl");
		}
		ExplanationNodeInterviewControl nodeCtrl = (ExplanationNodeInterviewControl)ctrl;
		
		this.isBaseLevel = nodeCtrl.isBaseLevel();
		this.isLeaf = nodeCtrl.isLeaf();
		this.isUserSet = nodeCtrl.isUserSet();
		this.isAlreadyProven = nodeCtrl.isAlreadyProven();
		// The reference id is only captured for already-proven nodes; for any other node rawRefId
		// stays null, and getEncodedRefId passes that null on to the encoder.
		if(nodeCtrl.isAlreadyProven()) {
			rawRefId = nodeCtrl.getReferenceNode().getId();
		}
		// The list is held as the engine returned it and may be null; hasRuleTags treats null and
		// empty alike.
		ruleTags = nodeCtrl.getRuleTags();
	}	
	
	
	/**
	 * Return TRUE if the current explanation node is a base-level explanation
	 * 
	 * @return TRUE if the current explanation node is a base-level explanation
	 */
	public boolean isBaseLevel() {
		return isBaseLevel;
	}

	/**
	 * Return TRUE if the current explanation node is a leaf node
	 * 
	 * @return TRUE if the current explanation node is a leaf node
	 */
	public boolean isLeaf() {
		return isLeaf;
	}

	/**
	 * Return TRUE if the explanation node is from a UC Rule with attached RuleTags
	 * 
	 * @return TRUE if the explanation node is from a UC Rule with attached RuleTags
	 */
	public boolean hasRuleTags() {
		return ruleTags != null && !ruleTags.isEmpty();
	}
	
	/**
	 * Return the RuleTags associated with the explanation node
	 * 
	 * @return The RuleTags associated with the explanation node
	 */
	public List getRuleTags() {
		return ruleTags;
	}
	
	public String htmlEncode(String text) {
		return EncodingUtils.htmlEncode(text);
	}
	
	/**
	 * Encodes text for use in a URL as UTF-8; if that charset were unavailable the text would be
	 * HTML-encoded instead, so the result is not guaranteed to be URL-safe.
	 */
	public String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch(UnsupportedEncodingException ex) {
			return htmlEncode(text);
		}
	}
	
	/**
	 * Return TRUE if the attribute asserted by the explanation node is a user
	 * set value
	 * 
	 * @return TRUE if the attribute asserted by the explanation node is a user
	 * set value
	 */
	public boolean isUserSet() {
		return isUserSet;
	}
	
	/**
	 * Return TRUE if the node represents a duplicate instance of an explanation
	 * that has already been proved within the current 'grouping' of advice items
	 * on the current screen. For example base-level explanations which share the
	 * exact same explanation path will be considered duplicate instances.
	 * 
	 * @return TRUE if the node represents a duplicate instance of an explanation
	 * on the current screen
	 */
	public boolean isAlreadyProven() {
		return isAlreadyProven;
	}
		
	/**
	 * Returns the reference node id made usable as an element id; this only makes sense when
	 * isAlreadyProven is true.
	 */
	public String getEncodedRefId() {
		return EncodingUtils.elementIdEncode(rawRefId);
	}
	
	public String getRawRefId() {
		return rawRefId;
	}
	
}
