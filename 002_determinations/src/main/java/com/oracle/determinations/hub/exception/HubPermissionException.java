/*
 * Checked exception that keeps a LocalizableMessage for display while also building a plain
 * exception message from it.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.LocalizableMessage;

import java.text.MessageFormat;

public class HubPermissionException extends Exception implements DisplayableMessageException {

	private static final long serialVersionUID = 1L;
	LocalizableMessage displayableMessage;

	public LocalizableMessage getDisplayableMessage() {
		return displayableMessage;
	}

	public HubPermissionException(LocalizableMessage displayableMessage) {
		// The pattern is formatted with its arguments once, here: pattern {0} denied with args
		// {"edit"} gives edit denied. A null message throws NullPointerException.
		super(MessageFormat.format(displayableMessage.getMessageUnformatted(), displayableMessage.getMessageArgs()));
		this.displayableMessage = displayableMessage;
	}

}
