/*
 * A connector error that always tags its caller-supplied message with the shared
 * CONTACT_SAVE_ERROR_DEFAULT code from the base class.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import java.io.Serializable;

public class ContactSaveError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -2796603516869895618L;

	public ContactSaveError(String message)
	{
		super(CONTACT_SAVE_ERROR_DEFAULT, message);
	}
}
