/*
 * Checked exception for an auto deploy attempted on a snapshot that cannot be deployed, mapped to
 * the code AutoDeployNotAllowedNonDeployable with empty argument name and value arrays.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class AutoDeployOnNonDeployableException extends HubRuntimeException implements CodedMessage {
	private static final long serialVersionUID = 1L;

	public AutoDeployOnNonDeployableException() {
		super("Auto deploy is not allowed on a non-deployable snapshot");
	}

	public String getMessageCode() {
		return "AutoDeployNotAllowedNonDeployable";
	}

	public String[] getArgumentNames() {
		return new String[] {};
	}

	public Object[] getMessageArgs() {
		return new Object[] {};
	}
}
