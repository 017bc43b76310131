/*
 * An authentication error whose code is always MISSING_USER; callers supply only the message,
 * which passes to the base unchanged.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class MissingUserAuthenticationError extends RNAuthenticationError implements Serializable
{
	private static final long serialVersionUID = -3575865305155960367L;

	public static final String MISSING_USER = "OPA-RN-207";

	public MissingUserAuthenticationError(String message)
	{
		super(MISSING_USER, message);
	}

}
