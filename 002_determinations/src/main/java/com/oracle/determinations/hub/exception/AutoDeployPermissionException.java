/*
 * Checked exception for an upload that asks to auto-deploy a snapshot without the needed
 * permission, mapped to the code AutoDeployNoPermission with no message arguments.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class AutoDeployPermissionException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;
	
	public AutoDeployPermissionException() {
		super("You do not have permissions to auto-deploy a snapshot on upload");
	}

	public String getMessageCode() {
		return "AutoDeployNoPermission";
	}

	public String[] getArgumentNames() {
		return new String[] {};
	}

	public Object[] getMessageArgs() {
		return new Object[] {};
	}
}
