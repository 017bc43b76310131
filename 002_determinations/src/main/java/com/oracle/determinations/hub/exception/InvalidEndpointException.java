/*
 * Checked exception naming an endpoint that failed, under the code InvalidEndpointException with
 * the endpoint as the single argument named endpoint.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.hub.model.CodedMessage;

public class InvalidEndpointException extends Exception implements CodedMessage {
	private static final long serialVersionUID = 1L;
    private final String endpointName;
    /**
     * No message is passed here, so getMessage returns null; the name-and-cause constructor
     * instead takes its message from the cause's toString.
     */
    public InvalidEndpointException(String endpointName) {
    	this.endpointName = endpointName;
    }
	public InvalidEndpointException(String message, String endpointName) {
		super(message);
		this.endpointName = endpointName;
	}
	public InvalidEndpointException(String message, String endpointName, Throwable cause) {
		super(message, cause);
		this.endpointName = endpointName;
	}
	public InvalidEndpointException(String endpointName, Throwable cause) {
		super(cause);
		this.endpointName = endpointName;
	}
	public String getMessageCode() {
		return "InvalidEndpointException";
	}
	public String[] getArgumentNames() {
		return new String[] {"endpoint"};
	}
	public Object[] getMessageArgs() {
		return new Object[] {endpointName};	
	}
}
