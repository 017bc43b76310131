/*
 * Formats log lines as code, colon, message; the throwable overload takes the code from a
 * connector error, or falls back to INTERNAL_ERROR for anything else, including null.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

/**
 * Builds loggable error messages for the service cloud connector.
 */
public final class RNLoggingUtil
{
	protected static final String INFO_CODE = "OPA-RN-INFO";

	private RNLoggingUtil()
	{
	}

	public static String getLoggableErrorMessage(String message, Throwable e)
	{
		if(e instanceof ServiceCloudConnectorError)
		{
			ServiceCloudConnectorError err = (ServiceCloudConnectorError) e;
			return RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(), message);
		}
		else
		{
			return getLoggableErrorMessage(ServiceCloudConnectorError.INTERNAL_ERROR, message);
		}
	}

	public static String getLoggableErrorMessage(String errorCode, String msg)
	{
		return String.format("%s:%s", errorCode, msg);
	}

	/**
	 * Example: code "X", message "m" and deployment "d" give "X:m. Deployment: d".
	 */
	public static String getLoggableErrorMessage(String errorCode, String msg, String rbId)
	{
		return errorCode + ":" + msg + ". Deployment: " + rbId;
	}
}
