/*
 * Wraps a FieldType parsed from a field_type string such as "integer" or "string_list". It also
 * maps the scalar types to their SOAP value type names.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * String based field_type enum.
 *
 */
public final class RNFieldType {
	private FieldType value;

	/**
	 * Matching is exact and case-sensitive. Any other string, null included, throws
	 * IllegalArgumentException, so a constructed instance always holds a non-null value.
	 */
	public RNFieldType(final String val) {
		if ("string".equals(val)) {
			value= FieldType.STRING;
		}else if ("datetime".equals(val)) {
			value= FieldType.DATETIME;
		}else if ("integer".equals(val)) {
			value= FieldType.INTEGER;
		}else if ("boolean".equals(val)) {
			value= FieldType.BOOLEAN;
		}else if ("date".equals(val)) {
			value= FieldType.DATE;
		}else if ("decimal".equals(val)) {
			value= FieldType.DECIMAL;
		}else if ("long".equals(val)) {
			value= FieldType.LONG;
		}else if ("object_list".equals(val)) {
			value= FieldType.OBJECT_LIST;
		}
		else if ("string_list".equals(val)) {
			value= FieldType.STRING_LIST;
		}else if ("boolean_list".equals(val)) {
			value= FieldType.BOOLEAN_LIST;
		}else if ("datetime_list".equals(val)) {
			value= FieldType.DATETIME_LIST;
		}else if ("date_list".equals(val)) {
			value= FieldType.DATE_LIST;
		}else if ("decimal_list".equals(val)) {
			value= FieldType.DECIMAL_LIST;
		}else if ("id_list".equals(val)) {
			value= FieldType.ID_LIST;
		}else if ("integer_list".equals(val)) {
			value= FieldType.INTEGER_LIST;
		}else if ("long_list".equals(val)) {
			value= FieldType.LONG_LIST;
		}else {
			throw new IllegalArgumentException(val + " is not an accepted Service Cloud type");
		}
	}
	
	public FieldType getValue() {
		return this.value;
	}

	/**
	 * Only the seven scalar types have a SOAP name, and every list type falls to the default and
	 * throws. Example: "decimal" becomes DECIMAL, which returns "DecimalValue".
	 */
	public String getTypeNameForSOAP(){
		String returnValue;
		switch(value) {
			case STRING:
				returnValue = "StringValue";
				break;
        	case DATETIME:
        		returnValue = "DateTimeValue";
            	break;
        	case INTEGER:
        		returnValue = "IntegerValue";
            	break;
        	case BOOLEAN:
        		returnValue = "BooleanValue";
            	break;
        	case DATE:
        		returnValue = "DateValue";
            	break;
        	case DECIMAL:
        		returnValue = "DecimalValue";
            	break;
			case LONG:
				returnValue = "LongValue";
				break;
			default:
				throw new IllegalArgumentException("Type " + value + " does not have a SOAP string representation");
		}

		return returnValue;
	}

    /**
     * The constructor matches these constants from lowercase strings rather than through
     * Enum.valueOf, so renaming a constant does not change which strings are accepted.
     */
    public enum FieldType {STRING, DATETIME, INTEGER, BOOLEAN, DATE, DECIMAL, LONG,
		OBJECT_LIST, STRING_LIST, BOOLEAN_LIST, DATETIME_LIST, DATE_LIST, DECIMAL_LIST, ID_LIST, INTEGER_LIST, LONG_LIST}
}
