/*
 * Tests a field for null or not null.
 */
package com.oracle.determinations.connector.core.mapping;

public class ExpressionNull extends QueryExpression {

	ExpressionNull(final byte op, final String fieldName) {
		this.fieldName = fieldName;
		this.op = op;
		// The range check relies on IS_NULL and IS_NOT_NULL being 0 and 1 with nothing between, so
		// any other byte is rejected at construction and getOperatorName only ever sees those two
		// values.
		if (op < IS_NULL || op > IS_NOT_NULL)
			throw new IllegalArgumentException("unknown operator: " + op);
	}

	public byte getOp() {
		return op;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String getOperatorName() {
		return op == ExpressionNull.IS_NULL ? "NULL" : "NOT_NULL";
	}

	@Override
	public String toString() {
		return "ExpressionNull{" +
				"op=" + getOperatorName() +
				", fieldName='" + fieldName + '\'' +
				'}';
	}

	private final byte op;
	private final String fieldName;
	public final static byte IS_NULL = 0;
	public final static byte IS_NOT_NULL = 1;
}
