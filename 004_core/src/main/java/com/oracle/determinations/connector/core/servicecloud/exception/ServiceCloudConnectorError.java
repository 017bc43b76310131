/*
 * Root connector exception: each instance carries a string error code alongside its message,
 * exposed through getErrorCode and used by RNLoggingUtil to prefix log lines. Subclasses choose
 * the code in their constructor, either a public constant here or one of the protected category
 * defaults, and the cause-only constructor falls back to DEFAULT_ERROR_CODE.
 * isErrorDueToConstraints is a static text check on error strings and uses no instance state.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * This class is exception class for adaptor error.
 */
public class ServiceCloudConnectorError extends DataAdaptorException implements com.oracle.determinations.interview.engine.data.error.Error, Serializable
{
	private static final long serialVersionUID = 8861660172874260793L;

	/**
	 * Set once by each constructor and not changed anywhere in this class; it is null only if a
	 * caller passes null.
	 */
	private String errorCode;

	static final String ERROR_CODE_PREFIX = "OPA-RN-";

	public static final String DEFAULT_ERROR_CODE = "OPA-RN-1";

	public static final String DATA_SOURCE_CONFIG_ERROR = "OPA-RN-101";

	public static final String REDUNDANT_INIT_ID = "OPA-RN-102";

	public static final String MISSING_OUTPUT_MAPPING = "OPA-RN-103";

	public static final String INVALID_MAPPING = "OPA-RN-104";

	public static final String NO_DATA = "OPA-RN-105";


	public static final String MISSING_INITID = "OPA-RN-107";

	public static final String INTERNAL_ERROR = "OPA-RN-108";

	public static final String SOAP_ERROR = "OPA-RN-109";

	public static final String CONNECTIVITY_ERROR = "OPA-RN-110";

	public static final String SSL_ERROR = "OPA-RN-111";

	public static final String INVALID_REQUEST = "OPA-RN-112";

	public static final String SSO_ERROR = "OPA-RN-113";

	public static final String INVALID_ID = "OPA-RN-114";

	public static final String RESTORE_ADAPTOR_CONTEXT_ERROR = "OPA-RN-116";

	public static final String NO_CHECKPOINT_DATA = "OPA-RN-117";

	public static final String INVALID_CHECKPOINT_ID = "OPA-RN-118";

	public static final String MISSING_MOBILE_USER_ACCOUNT = "OPA-RN-119";

	public static final String MOBILE_ASSESSMENT_CONFIG_ERROR = "OPA-RN-120";

	public static final String MISSING_SERVICE_CLOUD_TABLE = "OPA-RN-121";

	public static final String RETRY_AFTER_VALUE = "OPA-RN-122";

	protected static final String RN_AUTHENTICATION_ERROR_DEFAULT = "OPA-RN-2";

	protected static final String DATA_CONVERSION_ERROR_DEFAULT = "OPA-RN-3";

	protected static final String CONTACT_SAVE_ERROR_DEFAULT = "OPA-RN-4";

	protected static final String NO_ASSOCIATED_CONTACT_DEFAULT = "OPA-RN-5";

	/**
	 * Gets the error code for this throwable
	 *
	 * @return errorCode
	 */
	public String getErrorCode()
	{
		return errorCode;
	}

	public ServiceCloudConnectorError(String errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public ServiceCloudConnectorError(String errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ServiceCloudConnectorError(Throwable cause)
	{
		super(cause);
		this.errorCode = DEFAULT_ERROR_CODE;
	}

	/**
	 * Always reports no link to any interview control, so these errors are not attached to any
	 * individual control.
	 */
	@Override
	public boolean isRelated(InterviewControl ctrl)
	{
		return false;
	}

	/**
	 * Returns true when non-null text contains any of the first three markers, or contains a
	 * pattern mismatch without mentioning Email.Address. Example: "Pattern does not match on
	 * Phone" gives true, the same text containing "Email.Address" gives false, and null gives
	 * false.
	 */
	public static boolean isErrorDueToConstraints(String error)
	{
		return  error!=null && (error.contains("INVALID_REQUEST")
		|| error.contains("CONSTRAINT_EXCEPTION")
		|| error.contains("Cannot be set to Nil/NULL")
		|| (!error.contains("Email.Address") && error.contains("Pattern does not match")));
	}
}
