package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A checkbox or radio button for a reference relationship.
 */
public class ReferenceRelationshipControl extends LocalEngineControl implements InputControl {

  /**
   * Static value used to prefix the names of targets, e.g. TARGET_.
   */
  public static final String TARGET_PREFIX = "TARGET_";

  /**
   * An instance of a reference relationship screen control.
   */
  private final ReferenceRelationshipInterviewControl inCtrl;
  /**
   * The prefix of the identifiers of the target items.
   */
  private String targetIdPrefix;
  /**
   * The options list.
   */
  private ArrayList<TargetSelectionItem> options = new ArrayList<TargetSelectionItem>();
  /**
   * The display style.
   */
  private String displayStyle;
  /**
   * The raw, unencoded selected values.
   */
  private String firstSelectedValue = null;

  /**
   * Constructs a reference relationship screen input control.
   * @param ctrl An instance of a reference relationship screen control.
   * @param parent An instance of a control container.
   * @param screen The parent screen.
   */
  public ReferenceRelationshipControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
    super(ctrl, parent, screen);
    
    if(!(ctrl instanceof ReferenceRelationshipInterviewControl)) {
      throw new IllegalArgumentException("The Web Determinations Platform control " + getClass().toString() +
                                         " may only be built from an instance of the Web Determinations Engine control " +
                                         ReferenceRelationshipInterviewControl.class.toString() + ".");
    }

    
    // Each option's identifier is this prefix plus the target instance name, so a control with raw
    // ID "c1" and target "p2" gives "TARGET_c1_p2". mapValues and purgeValue strip the prefix by
    // length to recover the instance name, so the format here must match the one rebuilt in
    // purgeValue.
    targetIdPrefix = TARGET_PREFIX + getRawId() + '_';
    
    inCtrl = (ReferenceRelationshipInterviewControl)ctrl;
    
    // Get all the filtered relationship targets.
    List<String> allTargets = inCtrl.getAllFilteredTargets();
    
    // Create the options list.
    options = new ArrayList<TargetSelectionItem>(allTargets.size());
    
    displayStyle = inCtrl.getDisplayStyle();
    
    String instName;
    String ident;

    // Options keep the order of the filtered target list, so the first selected option found here
    // is the one reported as the current value.
    for(Iterator<String> iter = allTargets.iterator(); iter.hasNext();) {
      instName = iter.next();
      ident = targetIdPrefix + instName;
      
      String displayVal;
      String displayTemplate = inCtrl.getDisplayItemTemplate();
      // With a template the caption comes from the target instance's attributes; without one the
      // plain caption is HTML encoded here, since TargetSelectionItem stores display text already
      // encoded.
      if(displayTemplate != null) {
        EntityInstance substitutionContext = inCtrl.getRelationship().getTargetEntity().getEntityInstance(screen.getInterviewSession().getRuleSession(), instName);
        displayVal = EncodingUtils.getHTMLSubstitutedCaption(displayTemplate, substitutionContext);
      } else {      
        displayVal = EncodingUtils.htmlEncode(inCtrl.getCaptionForTarget(instName));
      }
      
      boolean isSelected = inCtrl.hasRelationshipForTarget(instName);
      TargetSelectionItem item = new TargetSelectionItem(ident, displayVal, isSelected);
      
      options.add(item);
      // Only the first selected target is recorded, because a single value can describe a radio
      // selection but not several checked boxes.
      if(isSelected && firstSelectedValue == null) {
        firstSelectedValue = ident;
      }
    }
  }

  /**
   * Returns the options.
   * @return The options.
   */
  public List<TargetSelectionItem> getOptions() {
    return Collections.unmodifiableList(options);
  }
  
  /**
   * Returns the display style.
   * @return The display style.
   */
  public String getDisplayStyle() {
    return displayStyle;
  }
  
  public boolean isReadOnly() {
    return inCtrl.isReadOnly();
  }
  
  public boolean isMandatory() {
    // Reference relationship controls never report themselves as mandatory.
    return false;
  }
  
  /**
   * Sets the selection state of the options from the given parameters.
   * @param inputParams the parameters of the input control.
   */
  public void populateValue(Map<String, String> inputParams) {
    // Cleared first so a submission with nothing selected leaves no value from the previous
    // request.
    firstSelectedValue = null;
    
    String key, val;
    if (getDisplayStyle().equals("checkbox")) {
      for(int i = 0; i < options.size(); ++i) {
        TargetSelectionItem item = options.get(i);
        
        key = item.getRawId();
        
        // A checkbox counts as ticked when its raw ID is present as a parameter at all; the value
        // sent with it is ignored.
        if(inputParams.containsKey(key)) {
          item.setSelected(true);
          if (firstSelectedValue == null) {
            firstSelectedValue = key;
          }
        } else {
          item.setSelected(false);
        }
      }
    } else { //Radio by default...
      val = inputParams.get(getRawId());
      // A radio group posts one parameter under the control's ID whose value is the URL encoded
      // option ID. An empty or missing value selects nothing, and every option is then deselected.
      firstSelectedValue = (val == null || val.length() <= 0)?null:URLUTF8Encoder.decode(val);
      for(int i = 0; i < options.size(); ++i) {
        TargetSelectionItem item = options.get(i);
        
        if((item.getRawId()).equals(firstSelectedValue)) {
          item.setSelected(true);
        } else {
          item.setSelected(false);
        }
      }
    }
  }
  
  /**
   * Map values into the given interview screen control.
   * @param screen the screen to map values into
   * @param inputParams the parameters of the input control.
   */
  public void mapValues(InterviewScreen screen, Map<String, String> inputParams) {
    // first populate this object with the map of parameters
    populateValue(inputParams);
    
    // The engine control is looked up again on the target screen rather than reusing inCtrl, so
    // the targets are written to the screen being mapped.
    ReferenceRelationshipInterviewControl refRelCtrl = (ReferenceRelationshipInterviewControl)screen.findControl(getRawId());
    if (refRelCtrl == null)
      throw new WebInterviewException("Could not find matching control instance for control: " + getRawId());
    
    // Since this control refers to multiple targets we must handle it at once instead
    // of passing A single value as with other controls
    
    List<String> targets = new ArrayList<String>();
    
    for(int i = 0; i < options.size(); ++i) {
      TargetSelectionItem item = options.get(i);
      
      // Recovers the target instance name by dropping the "TARGET_<id>_" prefix added in the
      // constructor.
      String instName = item.getRawId().substring(targetIdPrefix.length());
      
      if(item.isSelected()) {
        targets.add(instName);
      }
    }

    // All selected targets are passed in one call; an empty list sets the relationship to no
    // targets.
    refRelCtrl.setTargets(targets);
    
  }
  
  /**
   * Removes the values from the given map of values
   * as appropriate for the control.
   * @param inputParams the parameter map for the input controls
   */
  public void purgeValue(Map<String, String> inputParams) {
    // get the current source instance in relation
    EntityInstance srcInst = inCtrl.getContext().findEntityInstance(this.inCtrl.getInterviewSession());
    // if it is known get the known targets
    List<EntityInstance> targetsForSource = (srcInst != null) ? this.inCtrl.getRelationship().getKnownTargets(srcInst) : null;
    
    // Parameters are rebuilt from the relationship's known targets, which is the reverse of
    // populateValue: a checkbox parameter is put for each related target and removed otherwise.
    if (getDisplayStyle().equals("checkbox")) {
      HashSet<String> currentlySet = new HashSet<String>();
      if (targetsForSource != null) {
        for (EntityInstance setTargetInst : targetsForSource) {
          currentlySet.add(setTargetInst.getName());
        }
      }
      for (TargetSelectionItem item : options) {
        String instName = item.getRawId().substring(targetIdPrefix.length());
        if (currentlySet.contains(instName)) {
          // the relationship is currently set so put the value in to the parameter list
          inputParams.put(item.getRawId(), "true");
        } else {
          // not currently in the relationship so remove it from the parameter list
          inputParams.remove(item.getRawId());
        }
      }
    } else { //Otherwise (default) assume radio...
      // A radio group can show only one target, so only the first known target is written back;
      // with no source instance or no targets the parameter is removed.
      if (targetsForSource != null && targetsForSource.size() > 0) {
        // take the first targets name, NOTE: radio buttons do not support cardinality > 1
        String selectedTarget = TARGET_PREFIX + getRawId() + '_' + targetsForSource.get(0).getName();
        inputParams.put(getRawId(), selectedTarget);
      } else {
        // this relationship will have no target so remove from the list
        inputParams.remove(getRawId());
      }
    }
  }

  public InterviewInstanceIdentifier getSourceEntityInstance(){
    return ((ReferenceRelationshipInterviewControl)iCtrl).getContext();
  }

  public String getRelationshipName(){
    return EncodingUtils.htmlEncode(getRawRelationshipName());
  }

  public String getRawRelationshipName(){
    return ((ReferenceRelationshipInterviewControl)iCtrl).getRelationship().getName();
  }
  
  public String getRawCommentaryTarget() {
    return "relationship/" + getRawRelationshipName();
  }
  
  /**
   * Returns a default value.
   * @return Empty string.
   */
  public String getDefaultValue() {
    return "";
  }
  
  /**
   * Returns the default value.
   * @return Empty String.
   */
  public Object getRawDefaultValue() {
    return "";
  }

  /**
   * Returns the current value in display format.
   * @return The current value.
   */
  public String getDisplayValue() {
    return getValue();
  }
  
  /**
   * Returns the raw value in formatted format.
   * @return The current value.
   */
  public Object getRawDisplayValue() {
    return getRawValue();
  }
  
  /**
   * Returns the HTML encoded first selected value; an empty string if none is selected.
   * @return The encoded first selected value.
   */
  public String getValue() {
      return EncodingUtils.htmlEncode(firstSelectedValue == null?"":firstSelectedValue); 
  }
  
  /**
   * Returns the first selected value; null if none is selected.
   * @return The first selected value.
   */
  public Object getRawValue() {
    return firstSelectedValue; 
  }
}
