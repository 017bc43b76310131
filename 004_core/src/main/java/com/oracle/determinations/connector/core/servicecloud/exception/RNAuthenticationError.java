/*
 * Base for authentication failures, defining the public token-related codes for the
 * code-and-message constructor; subclasses pass their own fixed codes to it.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class RNAuthenticationError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -6127661049574389211L;

	// Authentication Errors
	public static final String INVALID_TOKEN = "OPA-RN-201";
	public static final String EXPIRED_TOKEN = "OPA-RN-202";
	public static final String EMPTY_SECRET = "OPA-RN-203";
	public static final String MISMATCHED_TOKEN = "OPA-RN-204";
	protected static final String MISSING_CONTACT_ERR = "05";
	protected static final String MISSING_AGENT_ERR = "06";
	protected static final String MISSING_USER_ERR = "07";

	protected static final String ALREADY_AUTHORIZED_ERR = "08";

	public RNAuthenticationError(String errorCode, String message)
	{
		super(errorCode, message);
	}

	/**
	 * Wraps an underlying cause and always uses the base DEFAULT_ERROR_CODE rather than an
	 * authentication-specific code.
	 */
	public RNAuthenticationError(String message, Throwable cause)
	{
		super(DEFAULT_ERROR_CODE, message, cause);
	}
}
