package com.oracle.determinations.hub.exec;

/**
 * Describes one value to ask the user for on the console, with its validation, default and echo
 * rules.
 */
public interface ArgumentPrompt 
{
    public String getPrompt();

    public String getName();

    /**
     * @throws an Exception if the user didn't get it right
     */
    public void validate(String input) throws Exception;

    /**
     * @return the default value that we return if they just hit enter
     */
    public String getDefault();

    /**
     * @return true if we should show the default in brackets
     */
    public boolean showDefault();

    /**
     * should we display the text they enter as they enter it
     */
    public boolean isProtected();

    /**
     * should we ask them for this value a second time to verify
     */
    public boolean isConfirm();
    
    /**
     * display a different prompt the second time
     */
    public String getConfirmPrompt();
}
