package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.util.Map;

/**
 * Interface of the InputControl class
 */
public interface InputControl extends Control {
		
	/**
	 * Return a String representation of the current display value of an input
	 * control
	 * 
	 * @return String representation of the current display value of an input
	 * control
	 */
	public String getDisplayValue();

	/**
	 * Return the raw current display value of an input control
	 * 
	 * @return The raw current display value of an input control
	 */
	public Object getRawDisplayValue();
	
	/**
	 * Return a String representation of the default display value of an input
	 * control
	 * 
	 * @return String representation of the default display value of an input
	 * control
	 */
	public String getDefaultValue();

	/**
	 * Return the raw default display value of an input control
	 * 
	 * @return The raw default display value of an input control
	 */
	public Object getRawDefaultValue();
	
	/**
	 * Return the entered value of an input control NOTE: this method can return
	 * null if there was no value submitted for the input control.
	 * 
	 * @return String representation of the entered value of an input control
	 */
	public String getValue();

	/**
	 * Return the raw entered value of an input control NOTE: this method can
	 * return null if there was no value submitted for the input control.
	 * 
	 * @return The raw entered value of an input control
	 */
	public Object getRawValue();

	/**
	 * Return TRUE if an input control is read-only
	 * 
	 * @return TRUE if an input control is read-only
	 */
	public boolean isReadOnly();
	
	/**
     * Returns TRUE if an input control is mandatory
     * 
     * @return TRUE if an input control is mandatory
     */
	public boolean isMandatory();

	/**
	 * Populate the current value of an input control into the appropriate
	 * location in the HttpSession.
	 * 
	 * @param requestParameters Map containing the HTTP request parameters
	 */
	public void populateValue(Map<String, String> requestParameters);

	/**
	 * Convert the entered values of the input control into engine native format
	 * and write these values into the Engine Runtime. As part of this operation
	 * ensure that the entered values are correctly validated.
	 * 
	 * @param parentScr
	 *            Parent screen
	 * @param requestParameters
	 *            Map containing the HTTP request parameters
	 */
	public void mapValues(InterviewScreen parentScr, Map<String, String> requestParameters);
	
	/**
	 * Clear the current submitted values for this input control.
	 * 
	 * @param requestParameters
	 *            Map containing the HTTP request parameters
	 */
	public void purgeValue(Map<String, String> requestParameters);
		
}
