/*
 * Carries a password-policy failure as a HubRuntimeException, together with the WebMessage list
 * given at construction, which callers read back through getErrors.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.web.action.WebMessage;

import java.util.List;

/**
 * User entered a password that does not meet requirements
 */
public class PasswordPolicyViolationException extends HubRuntimeException {

	private static final long serialVersionUID = 5025089272974855905L;

	private List<WebMessage> errors;
	
	public PasswordPolicyViolationException(String message, List<WebMessage> set) {
		super(message);
		// The caller's list is stored as-is, without copying, so getErrors returns that same list,
		// or null if null was passed.
		this.errors = set;
	}

	public List<WebMessage> getErrors() {
		return errors;
	}
	
}
