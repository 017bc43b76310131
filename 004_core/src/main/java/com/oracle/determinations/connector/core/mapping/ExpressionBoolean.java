/*
 * Query expression named "Boolean" that carries only a parameter index, with no field or operator.
 */
package com.oracle.determinations.connector.core.mapping;

public class ExpressionBoolean extends QueryExpression {

	private int paramIndex;

	/*package*/ ExpressionBoolean(int paramIndex) {
		this.paramIndex = paramIndex;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	@Override
	public String getOperatorName() {
		return "Boolean";
	}

	@Override
	public String toString() {
		return "ExpressionBoolean{" +
				"paramIndex=" + paramIndex +
				'}';
	}
}
