package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

/**
 * Interface of the LinkControl class 
 */
public interface LinkControl extends Control {

	/**
	 * Return the URL associated with the ExternalLinkControl
	 * 
	 * @return URL associated with the ExternalLinkControl
	 */
	public String getURL();

	/**
	 * Return TRUE if the associated URL is enabled (TRUE when a value has been
	 * specified for the URL)
	 * 
	 * @return TRUE if the associated URL is enabled
	 */
	public boolean isEnabled();

}
