/*
 * Pairs a field name with one of the six comparison codes below to narrow a query. It holds no
 * value to compare against.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 * QueryPremise defines criteria used for narrow down query recordset.
 *
 */
public class QueryPremise {
	public final static byte EQUALS = 0;
	public final static byte NOT_EQUALS = 1;
	public final static byte GREATER = 2;
	public final static byte LESS = 3;
	public final static byte GREATER_EQUALS = 4;
	public final static byte LESS_EQUALS = 5;

	private final String fieldName;
	private final byte op;

	/**
	 * The operator byte is stored without a check, so only the constants above have a defined
	 * meaning.
	 */
	public QueryPremise(String fieldName, byte operator) {
		this.fieldName = fieldName;
		this.op = operator;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public byte getComparator() {
		return this.op;
	}
}
