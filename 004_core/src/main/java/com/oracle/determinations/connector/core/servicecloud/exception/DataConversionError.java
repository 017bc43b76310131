/*
 * Reports a failed value conversion between a hub field and an engine attribute, and keeps the
 * field, the value and the attribute for callers to inspect. The three object-taking constructors
 * build the message from those objects and from the attribute's type name. The string-only
 * constructor leaves all three null, and TypeMismatchError relies on it before assigning the
 * protected field and attribute itself.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;

import java.io.Serializable;

public class DataConversionError extends ServiceCloudConnectorError implements Serializable
{
	private static final long serialVersionUID = -8825139853426668343L;
	private Object value;
	protected HubField rnField;
	protected Attribute opaAttr;
	public static final String UNSUPPORTED_TEMPORAL_VALUE = "OPA-RN-301";

	public DataConversionError(HubField rnField, Object value, Attribute opaAttr, Throwable cause)
	{
		super(DATA_CONVERSION_ERROR_DEFAULT, getMessage(rnField, value, opaAttr), cause);
		this.rnField = rnField;
		this.opaAttr = opaAttr;
		this.value = value;
	}

	public DataConversionError(HubField rnField, Object value, Attribute opaAttr)
	{
		super(DATA_CONVERSION_ERROR_DEFAULT, getMessage(rnField, value, opaAttr));
		this.rnField = rnField;
		this.opaAttr = opaAttr;
		this.value = value;
	}

	public DataConversionError(String errorCode, HubField rnField, Object value, Attribute opaAttr)
	{
		super(errorCode, getMessage(rnField, value, opaAttr));
		this.rnField = rnField;
		this.opaAttr = opaAttr;
		this.value = value;
	}

	/**
	 * Leaves value, rnField and opaAttr null, so the getters return null unless a subclass assigns
	 * the protected fields.
	 */
	public DataConversionError(String message)
	{
		super(DATA_CONVERSION_ERROR_DEFAULT, message);
	}

	/**
	 * Each argument is dereferenced, so a null value, field or attribute throws here before the
	 * error object can be built.
	 */
	private static String getMessage(HubField rnField, Object value, Attribute opaAttr)
	{
		return String.format("Error converting value '%s' between RN field '%s' and OPA attribute '%s' of type '%s'",
			value.toString(),
			rnField.getName(),
			opaAttr.getName(),
			AttributeType.toString(opaAttr.getValueType()));
	}

	public Object getValue()
	{
		return value;
	}

	public Attribute getOpaAttr()
	{
		return opaAttr;
	}

	public HubField getRnField()
	{
		return rnField;
	}

}
