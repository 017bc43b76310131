/*
 * Checked exception, since HubRuntimeException extends Exception, for an auto deploy requested
 * from a hub that is not a testing hub; its code is its own class name and it carries no message
 * arguments.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class AutoDeployNotAllowedException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;
	
	public AutoDeployNotAllowedException() {
		super("Auto deploy is not allowed from a non-testing hub");
		
	}

	public String getMessageCode() {
		return "AutoDeployNotAllowedException";
	}

	public String[] getArgumentNames() {
		return new String[] {};
	}

	public Object[] getMessageArgs() {
		return new Object[] {};
	}
}
