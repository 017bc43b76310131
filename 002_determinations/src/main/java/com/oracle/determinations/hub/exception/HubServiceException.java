/*
 * Checked service-level failure built on HubRuntimeException, offering the same empty, message,
 * and message-with-cause constructors and no message code.
 */
package com.oracle.determinations.hub.exception;

public class HubServiceException  extends HubRuntimeException {
	private static final long serialVersionUID = 1L;

	public HubServiceException() {
		super();
		
	}
	public HubServiceException(String message) {
		super(message);
		
	}
	
	public HubServiceException(String message, Throwable cause) {
		super(message, cause);
		
	}

}
