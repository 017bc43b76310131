/*
 * Builds the ArgumentPrompt objects used by the console UI. Each one is an anonymous
 * BaseArgumentPromp carrying an argument name and prompt text. It overrides validate to reject
 * input by throwing, isProtected to read input without echo, and isConfirm with getConfirmPrompt
 * to ask for the value a second time. HubExecConsolePrompter.collectArgument takes these prompts
 * and re-asks until validate stops throwing, so the exception message becomes the error text shown
 * to the user.
 */
package com.oracle.determinations.hub.exec;

import java.util.regex.Pattern;

/**
 * Command line utility 
 *
 */
public final class HubExecCommonPrompts {

    /**
     * Matches one or more letters, digits or underscores: for example "hub_user1" passes, while
     * "hub-user" and the empty string fail.
     */
    private static final Pattern WORD = Pattern.compile("^\\w+$");
    
    /**
     * All members are static factories, so no instance is ever needed.
     */
    private HubExecCommonPrompts() {}

    public static ArgumentPrompt getDeployNamePrompt(String argName) {
    	return new BaseArgumentPromp(argName, "Enter the deployment name") {
		    @Override
		    public void validate(String value) throws Exception {
		    	// Only a thrown exception rejects the value; its message is shown and the prompt
		    	// repeats.
		    	HubExecUtil.normaliseAndCheckDeploymentName(value);
		    }
    	};
    }
    
    /**
     * The key is masked and asked twice; collectArgument re-asks when the two entries differ.
     */
    public static ArgumentPrompt getEncryptionKeyPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter the deployment encryption key") {
            @Override
            public void validate(String value) throws Exception {
            	HubExecUtil.validateEncryptionKey(value);
            }
            @Override
            public boolean isProtected() {
            	return true;
            }
            @Override
            public boolean isConfirm() {
            	return true;
            }
            @Override
            public String getConfirmPrompt() {
            	return "Confirm the deployment encryption key";
            }
        }; 
    }
    
    /**
     * Differs from the plain connection prompt only in its wording; both accept any non-blank text
     * without checking its format.
     */
    public static ArgumentPrompt getOracleDBConnectionPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter the Database connection server and port (including identifier/SID/tnsname)") {
            @Override
            public void validate(String value) throws Exception {
                // Whitespace-only input such as "   " counts as empty and is rejected.
                if (value == null || value.trim().length() < 1)
                	throw new Exception("Empty Database connection is not valid");
            }
        }; 
	}
	
    public static ArgumentPrompt getDBConnectionPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter the Database connection server and port") {
            @Override
            public void validate(String value) throws Exception {
                if (value == null || value.trim().length() < 1)
                	throw new Exception("Empty Database connection is not valid");
            }
        }; 
    }
    
    public static ArgumentPrompt getDBUserPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter Datasource user") {
            @Override
            public void validate(String value) throws Exception {
                // A null value and any name containing characters outside the WORD pattern, such
                // as a dot or hyphen, are rejected.
                if (value == null || !HubExecCommonPrompts.WORD.matcher(value).matches())
                	throw new Exception("Datasource user is not valid");
            }
        }; 
    }
    
    /**
     * Overrides no validate, so the base class check applies; isProtected makes the prompter read
     * it with readPassword.
     */
    public static ArgumentPrompt getDBPasswordPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter Datasource password") {
            @Override
            public boolean isProtected() {
            	return true;
            }
        };
    }
    
    public static ArgumentPrompt getDBAdminUserPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter Database administrative user") {
            @Override
            public void validate(String value) throws Exception {
                if (value == null || !HubExecCommonPrompts.WORD.matcher(value).matches())
                	throw new Exception("Database administrative user is not valid");
            }
        }; 
    }
    
    /**
     * Masked like the datasource password; the value is not asked a second time.
     */
    public static ArgumentPrompt getDBAdminPasswordPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter Database administrative password") {
            @Override
            public boolean isProtected() {
            	return true;
            }
        };
    }
    
    /**
     * Overrides nothing, so every behaviour comes from BaseArgumentPromp.
     */
    public static ArgumentPrompt getTablespacePathPrompt(String argName) {
        return new BaseArgumentPromp(argName, "Enter a path and filename to the tablespace file to create (.dbf file)") {
        };        	
    }
    
} // end of class
