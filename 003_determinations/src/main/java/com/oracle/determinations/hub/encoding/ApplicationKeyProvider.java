package com.oracle.determinations.hub.encoding;

import com.oracle.determinations.util.multitenant.Tenant;

import javax.crypto.SecretKey;

/**
 * An abstraction which provides access to an application key for a specific tenant
 */
public interface ApplicationKeyProvider {

	/**
	 * Provide the secret key
	 * @param tenantID The tenant for which the application key is needed
	 * @param keyID This is provided in order for the implementing class to know which key to return.
	 * @return the application key for the given tenant
	 */
	public SecretKey getApplicationKey(Tenant tenantID, String keyID);
}
