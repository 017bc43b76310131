package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.DisplayableMessage;

/**
 * Interface designating an exception that can deliver a message for display in the hub UI
 */
public interface DisplayableMessageException {
	public DisplayableMessage getDisplayableMessage();
}
