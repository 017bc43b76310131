/*
 * Query expression with no operands, named "ALL"; the private constructor keeps INSTANCE as its
 * only instance.
 */
package com.oracle.determinations.connector.core.mapping;

public class ExpressionAll extends QueryExpression {
	/**
	 * The singleton instance for this expression.
	 */
	public final static ExpressionAll INSTANCE = new ExpressionAll();

	private ExpressionAll() {
	}

	@Override
	public String getOperatorName() {
		return "ALL";
	}
}
