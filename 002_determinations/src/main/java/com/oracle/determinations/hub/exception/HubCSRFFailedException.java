/*
 * Permission failure for a failed CSRF token check; the no-argument form supplies a fixed English
 * text, and the other accepts any LocalizableMessage to display instead.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.LocalizableMessage;

public class HubCSRFFailedException extends HubPermissionException {
	private static final long serialVersionUID = 675530384901590931L;

	/**
	 * Default constructor
	 */
	public HubCSRFFailedException() {
		super(new LocalizableMessage("CSRF token failure. Please refresh the page and try again."));
	}
	public HubCSRFFailedException(LocalizableMessage message) {
		super(message);
	}
}
