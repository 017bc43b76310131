package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

/**
 * This class is exception class for adaptor error wherein the number of seconds to wait, before retrying the
 * operation again, can be specified.
 */
public class RetryAfterTimeError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -8476510831833852768L;

	/**
	 * Number of seconds after which operation should be retried
	 */
	private final int tryAfterSeconds;

	/**
	 * Negative delays are rejected; zero is allowed and means retry at once.
	 */
	public RetryAfterTimeError(String message, int after)
	{
		super(RETRY_AFTER_VALUE, message);
		if(after < 0)
		{
			throw new IllegalArgumentException("After value must be 0 or positive value, got " + after);
		}

		tryAfterSeconds = after;
	}

	public int getTryAfterSeconds()
	{
		return tryAfterSeconds;
	}
}
