package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.util.reflection.ClassUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract LocalControl implementation
 */
public abstract class LocalControl implements Control {
	/* Instance members */
	ArrayList<String> errors = new ArrayList<String>();
	ArrayList<String> warnings = new ArrayList<String>();
	String rawId, rawText, htmlText, textStyle;
	Map<String,String> properties; 
	ControlState state;
	ControlContainer parent;
	NativeScreen screen;
	boolean isEnableDebugger;
	
	private final String encodedId;
		
	/**
	 * Construct a local control field where source values are supplied through 
	 * parameters
	 * 
	 * @param state
	 * @param rawId
	 * @param rawText
	 * @param textStyle
	 * @param properties
	 * @param parent
	 * @param screen
	 */
	protected LocalControl(
			ControlState state, 
			String rawId, 
			String rawText, 
			String textStyle, 
			Map<String,String> properties, 
			ControlContainer parent, 
			NativeScreen screen
	) {
		this.state = state;
		this.rawId = rawId;
		// Appending the screen's running control count makes the encoded id unique even when two
		// controls share a raw id; each construction advances the count.
		this.encodedId = EncodingUtils.elementIdEncode(rawId+screen.getNextControlCount());

		this.textStyle = textStyle;
		this.properties = properties;
		this.parent = parent;
		this.screen = screen;
		this.rawText = rawText;
		// htmlText is computed once here, but getText re-encodes rawText on each call.
		this.htmlText = EncodingUtils.htmlEncode(rawText);
	}
	
	
	/**
	 * The id is URL-encoded for use in requests; lookups in parameter maps use getRawId instead.
	 */
	public String getId() {
		return (URLUTF8Encoder.encode(rawId));
	}
	
	public String getRawId() {
		return (rawId);
	}
	
	public String getEncodedID() { return encodedId; }
	
	public String getControlType() {
		return ClassUtils.getShortClassName(this.getClass());
	}
	
	/**
	 * Callers get a read-only view of the live list, so later additions still show through it.
	 */
	public List<String> getErrorMessages() {
		return Collections.unmodifiableList(errors);
	}

	public String getTextStyle() {
		return textStyle;
	}

	public String getText() {
		return EncodingUtils.htmlEncode(rawText);
	}
	
	public String getRawText() {
		return rawText;
	}

	public ControlContainer getParent() {
		return parent;
	}
	
	public NativeScreen getScreen() {
		return screen;
	}
	
	public void addErrorMessage(String error) {
		errors.add(error);
	}
	
	public List<String> getWarningMessages() {
		return Collections.unmodifiableList(warnings);
	}
	
	public void addWarningMessage(String warning) {
		this.warnings.add(warning);
	}

	public ControlState getControlState() {
		return state;
	}
	
	public boolean isVisible() {
		return (state != ControlState.HIDDEN);
	}

	
	/**
	 * Walks up the parents until one is not a Control, so a control counts as hidden if it or any
	 * ancestor control is hidden.
	 */
	public boolean controlOrParentHidden(){
		return (!this.isVisible() 
				|| (parent instanceof Control && ((Control)parent).controlOrParentHidden()));
	}
	
	public String getProperty(String id, String defaultValue) {
		// An id mapped to a null value returns null, not the default; properties must not be null.
		return (properties.containsKey(id)) ? properties.get(id) : defaultValue;
	}
	
	public boolean hasProperty(String id) {
		return properties.containsKey(id);
	}

	/**
	 * The control is always hidden when it is not visible
	 */
	public boolean isAlwaysHidden() {		
	    // Only the HIDDEN state counts as not visible; other states leave the control visible.
	    return !this.isVisible();			
	}

	/**
	 * This feature is not supported in the local engine screen control
	 */
	public String getCommentaryTarget() {
		return null;
	}
	
	/**
	 * This feature is not supported in the local engine screen control
	 */
	public String getRawCommentaryTarget() {
		return null;
	}
	
	/**
	 * This feature is not supported in the local engine screen control
	 */
	public String getCommentaryURL() {
		return null;
	}
	
	/**
	 * This feature is not supported in the local engine screen control
	 */
	public boolean hasCommentary() {
		return false;
	}
	
	/**
	 * Default outer style of a local control
	 */
	public String getOuterStyle() {
		return "control-item";
	}
	
	/**
	 * Default outer width of a local control
	 */
	public String getOuterWidth() {
		return "100%";
	}
	
	/**
	 * Default inner width of a local control
	 */
	public String getInnerWidth() {
		return "250px";
	}
	
	public boolean getIsEnableDebugger() {
		return this.isEnableDebugger;
	}
	
	public void setIsEnableDebugger(boolean isEnableDebugger) {
		this.isEnableDebugger = isEnableDebugger;
	}
	
}
