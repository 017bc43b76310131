/*
 * An authentication error whose code is always MISSING_CONTACT, declared here; the caller supplies
 * only the message text, passed on unchanged.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class MissingContactAuthenticationError extends RNAuthenticationError implements Serializable
{
	public static final String MISSING_CONTACT = "OPA-RN-205";
	private static final long serialVersionUID = -7605847848931741888L;

	public MissingContactAuthenticationError(String message)
	{
		super(MISSING_CONTACT, message);
	}
}
