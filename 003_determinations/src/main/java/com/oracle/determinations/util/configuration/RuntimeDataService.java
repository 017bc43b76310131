/*
 * Getters for one data service: the URL and service user as given, and the password and two shared
 * secrets in encoded form.
 */
package com.oracle.determinations.util.configuration;

/**
 * A data service (connection to an outside application) of the runtime. Secrets are held encoded.
 */
public interface RuntimeDataService {

	String getUrl();

	String getServiceUser();

	/** @return the service password, encoded */
	String getServicePassword();

	/** @return the shared secret, encoded */
	String getSharedSecret();

	/** @return the shared secret of the customer service application, encoded */
	String getRNSharedSecret();
}
