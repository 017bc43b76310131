package com.oracle.determinations.hub.exception;

/**
 * Exception called if there is an issue interacting with the data store
 *
 */
public class HubStorageException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public HubStorageException() {
		super();
	}

	public HubStorageException(String message) {
		super(message);
	}

	public HubStorageException(String message, Throwable cause) {
		super(message, cause);
	}

}
