/*
 * Permission failure for a request made without a login; by default it displays Not logged in, or
 * else a caller-supplied LocalizableMessage.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.LocalizableMessage;

public class HubNotLoggedInException extends HubPermissionException {
	private static final long serialVersionUID = -7305542591839031787L;

	/**
	 * Default constructor
	 */
	public HubNotLoggedInException() {
		super(new LocalizableMessage("Not logged in"));
	}
	public HubNotLoggedInException(LocalizableMessage message) {
		super(message);
	}
}
