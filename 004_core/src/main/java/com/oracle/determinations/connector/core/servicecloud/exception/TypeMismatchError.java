/*
 * A conversion error raised when no conversion exists between the field's type and the attribute's
 * type; it uses the data conversion default code and records the field and attribute, but its
 * value stays null.
 */
package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;

import java.io.Serializable;

public class TypeMismatchError extends DataConversionError implements Serializable
{
	private static final long serialVersionUID = -1617592419319467838L;

	public TypeMismatchError(HubField rnField, Attribute opaAttr)
	{
		super(String.format("No conversion available between OPA type '%s' and RN type '%s' for field '%s'", AttributeType.toString(opaAttr.getValueType()), rnField.getRnFieldType().toString(), rnField.getName()));
		this.rnField = rnField;
		this.opaAttr = opaAttr;
	}

}
