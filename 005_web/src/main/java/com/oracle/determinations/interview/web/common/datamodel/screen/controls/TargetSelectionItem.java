package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.w3c.encoding.URLUTF8Encoder;

/**
 * Class that represents a target relationship item in a reference relationship control.
 */
public class TargetSelectionItem {
 
  /**
   * HTML encoded display text.
   */
  private String encodedDisplayVal;
  /**
   * Whether the item is selected.
   */
  private boolean isSelected;
  /**
   * The raw ID value that is passed to the HTTP engine.
   */
  private String rawId;
  
  /**
   * Constructs a target relationship selection item.
   * 
   * @param rawId The raw (unencoded) ID.
   * @param htmlEncodedDisplayVal HTML encoded display text.
   * @param isSelected Whether the option is selected or not.
   */
  public TargetSelectionItem(String rawId, String htmlEncodedDisplayVal, boolean isSelected) {
    // Display text must arrive already HTML encoded; it is returned as is by getDisplayValue.
    this.encodedDisplayVal = htmlEncodedDisplayVal;
    this.isSelected = isSelected;
    this.rawId = rawId;
  }
  
  /**
   * Returns the URL encoded identifier.
   * @return The URL encoded identifier.
   */
  public String getId() {
    // URL encoded form for writing into the page; populateValue decodes the posted radio value and
    // compares it with the raw ID.
    return URLUTF8Encoder.encode(getRawId());
  }
  
  /**
   * Returns the raw identifier that is passed to the HTTP engine.
   * @return The raw (unencoded) identifier.
   */
  public String getRawId() {
    return rawId;
  }

  /**
   * Returns the display value.
   * @return The display value.
   */
  public String getDisplayValue() {
    return encodedDisplayVal;
  }
  
  /**
   * Returns whether the item is selected.
   * @return The selection state.
   */
  public boolean isSelected() {
    return isSelected;
  }

  /**
   * Package-private so only controls in this package change the selection while binding request
   * parameters.
   */
  void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }  
}
