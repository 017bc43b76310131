/*
 * Query expression that matches a field against a parameter, given by index, as a prefix, a suffix
 * or a substring.
 */
package com.oracle.determinations.connector.core.mapping;

public class ExpressionString extends QueryExpression {

	ExpressionString(String fieldName, final byte op, final int paramIndex) {
		this.fieldName = fieldName;
		this.op = op;
		this.paramIndex = paramIndex;
		// The range check relies on the op constants running from OP_BEGINS to OP_CONTAINS without
		// gaps. Any value outside that range fails here, so the default branch in getOperatorName
		// can only be reached if a new constant breaks that order.
		if (op < OP_BEGINS || op > OP_CONTAINS)
			throw new IllegalArgumentException("unknown operator: " + op);
	}

	public String getFieldName() {
		return fieldName;
	}

	public byte getOp() {
		return op;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	@Override
	public String getOperatorName() {
		switch (op) {
			case OP_BEGINS:
				return "STARTS_WITH";
			case OP_ENDS:
				return "ENDS_WITH";
			case OP_CONTAINS:
				return "CONTAINS";
			default:
				throw new IllegalArgumentException("unknown operation: " + op);

		}
	}

	private final String fieldName;
	private final byte op;
	private final int paramIndex;

	public final static byte OP_BEGINS = 0;
	public final static byte OP_ENDS = 1;
	public final static byte OP_CONTAINS = 2;
}
