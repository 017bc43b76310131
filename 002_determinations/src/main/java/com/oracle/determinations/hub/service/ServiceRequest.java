package com.oracle.determinations.hub.service;

import java.security.KeyStore;

/**
 * This is the base interface of everything that can be sent by a
 * {@link SOAPServiceRequestSender}.
 */
public interface ServiceRequest {
	/**
	 * @return the request as a String
	 */
	String getRequest();

	/**
	 * @return the name of the service this ServiceRequest is for
	 */
	@SuppressWarnings("ucd")
	String getServiceName();

	/**
	 * 
	 * @return true if this server is allowed to send this request, false if not
	 */
	boolean isAllowed();
	
	/** 
	 * @return a KeyStore containing public key certificates trusted by the
	 * service this request was for
	 */
	KeyStore getTrustStore();
	
	/**
	 * @return a SOAPServiceRequestSender corresponding to this request
	 */
	SOAPServiceRequestSender getSender();

}
