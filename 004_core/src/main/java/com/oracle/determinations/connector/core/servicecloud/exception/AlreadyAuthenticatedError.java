/*
 * An authentication error that always carries the fixed code held in ALREADY_AUTHORIZED, with a
 * caller-supplied message passed through unchanged.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class AlreadyAuthenticatedError extends RNAuthenticationError implements Serializable
{
	private static final long serialVersionUID = -3575865305155960367L;

	public static final String ALREADY_AUTHORIZED = "OPA-RN-208";

	public AlreadyAuthenticatedError(String message)
	{
		super(ALREADY_AUTHORIZED, message);
	}
}
