package com.oracle.determinations.hub.exception;

/**
 * Thrown when no action handles a SOAP request, identified by its URI and SOAP action
 */
public class NoActionFoundException extends Exception {
	private static final long serialVersionUID = -2720368101836498054L;
	
	private final String uri;
	private final String soapAction;
	
	/**
	 * Constructor with the URI (endpoint) and SOAP action of the request
	 * @param uri String - The URI of the SOAP request
	 * @param soapAction String - The SOAP Action of the SOAP request
	 */
	public NoActionFoundException(String uri, String soapAction) {
		this.uri = uri;
		this.soapAction = soapAction;
	}
	
	/**
	 * Returns the URI of the SOAP request that caused the exception to be thrown
	 * @return String - The URI of the SOAP request
	 */
	public String getUri() {
		return this.uri;
	}
	
	/**
	 * Returns the SOAP action of the SOAP request that caused the exception to be thrown
	 * @return String - The SOAP action of the SOAP request
	 */
	public String getSoapAction() {
		return this.soapAction;
	}
}
