/*
 * An authentication error fixed to the MISSING_AGENT code; only the message varies, and everything
 * else comes from RNAuthenticationError.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class MissingAgentAuthenticationError extends RNAuthenticationError implements Serializable
{
	public static final String MISSING_AGENT = "OPA-RN-206";

	private static final long serialVersionUID = 5071460130835704268L;

	public MissingAgentAuthenticationError(String message)
	{
		super(MISSING_AGENT, message);
	}
}
