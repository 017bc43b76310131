/*
 * Reads values from the system console for a list of prompts and returns them keyed by each
 * prompt's name. Each prompt is asked again until its input validates and, when the prompt asks
 * for it, until a second entry matches. confirmPrompt shows a title and pauses for one line of
 * input before the caller continues. Every raw line read is first passed to
 * HubExecUtil.exitOnArgument.
 */
package com.oracle.determinations.hub.exec;

import java.util.HashMap;
import java.util.Map;

/**
 * Command line utility 
 *
 */
public final class HubExecConsolePrompter {

    /**
     * Prompts sharing a name overwrite one another in the map, so the last answer wins.
     */
    public Map<String, String> collectArgument(String title, String description, ArgumentPrompt...prompts) {
        Map<String, String> values = new HashMap<String, String>();
        
        // title
        if (title != null) {
        	System.out.println("\n\n\n" + title + "\n");
        }
        
        // description
        if (description != null) {
        	System.out.println(description + "\n");
        }
        
        // prompts
        for (ArgumentPrompt prompt : prompts) {
        	// continue asks the same prompt again; break moves on to the next prompt.
        	while (true) {
        		// display string
	        	String display = prompt.showDefault() && !HubExecUtil.isBlank(prompt.getDefault()) 
	        			? prompt.getPrompt() + " (default: " + prompt.getDefault() + "): "
	        			: prompt.getPrompt() + ": ";
       		
	        	// get the input
	        	String value;
	        	if (prompt.isProtected()) {
	        		value = String.valueOf(System.console().readPassword(display));
	        	} else {
	        		value = System.console().readLine(display);
	        	}
	       		HubExecUtil.exitOnArgument(value);
	        	
	        	
	        	// default
	        	if (prompt.getDefault() != null && value.trim().length() < 1) {
	        		value = prompt.getDefault();
	        		values.put(prompt.getName(), value);
	        		break;
	        	}
	        	
	        	// validate
	        	try {
	        		prompt.validate(value);
	        	} catch (Exception e) {
	        		String message = e.getMessage() != null ? e.getMessage() : "the value entered is invalid";
	        		// The message is used as a format string with the entered value as its
	        		// argument, so a %s in the message shows the input.
	        		System.out.printf("  " + message + "\n", value);
		        	continue;
	        	}
	        	
	        	// confirm valud
	        	if (prompt.isConfirm() && !HubExecUtil.isBlank(value)) {
	        		String confirmValue;
	        		if (prompt.isProtected()) {
		        		confirmValue = new String(System.console().readPassword(prompt.getConfirmPrompt() + ": "));
	        		} else {
		        		confirmValue = System.console().readLine(prompt.getConfirmPrompt() + ": ");
	        		}
	        		
	        		// On a mismatch both the value and its confirmation are asked again.
	        		if (!value.equals(confirmValue)) {
			        	System.out.println("  confirm value must be the same as the original value\n");
			        	continue;
	        		}
	        		values.put(prompt.getName(), value);
	        		break;
	        	}
	        	values.put(prompt.getName(), value);
	        	break;
        		
        	} // while - looping on the prompt
        }
        return values;
    }
    
    public void confirmPrompt(String title, String description, String display) {
        
        // title
        if (title != null) {
        	System.out.println("\n\n\n" + title + "\n");
        }
        
        // description
        if (description != null) {
        	System.out.println(description + "\n");
        }
        if (display == null) {
        	display = "";
        }
	    
		// The line read is used only by exitOnArgument; a null display was replaced with an empty
		// prompt above.
		String value = System.console().readLine(display);
		HubExecUtil.exitOnArgument(value);
    }

} // end of class
