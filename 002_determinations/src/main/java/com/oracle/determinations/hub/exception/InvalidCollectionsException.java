/*
 * Reports invalid collections with a LocalizableMessage for display; the constructor formats its
 * pattern and arguments into the plain exception message, so a null message throws
 * NullPointerException there.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.LocalizableMessage;

import java.text.MessageFormat;

public class InvalidCollectionsException extends HubRuntimeException implements DisplayableMessageException {

	private static final long serialVersionUID = 1L;
	LocalizableMessage displayableMessage;

	public LocalizableMessage getDisplayableMessage() {
		return displayableMessage;
	}

	public InvalidCollectionsException(LocalizableMessage displayableMessage) {
		super(MessageFormat.format(displayableMessage.getMessageUnformatted(), displayableMessage.getMessageArgs()));
		this.displayableMessage = displayableMessage;
	}

}
