package com.oracle.determinations.connector.core.mapping;

/**
 * Represents a comparator expression in a query filter.
 * A comparator can be one of:
 * <p><table>
 * <tr><td>==</td><td>The field value is equal to the given value
 * <tr><td>!=</td><td>The field value is not equal to the given value
 * <tr><td>{@code >}</td><td>The field value is greater than to the given value
 * <tr><td>&lt;</td><td>The field value is less than to the given value
 * <tr><td>=&gt;</td><td>The field value is greater than or equal to the given value
 * <tr><td>&lt;=</td><td>The field value is less than or equal to the given value
 * </table>
 * It encapsulates the name of the field and the index of the parameter as well as the operator.
 *
 */
public class ExpressionComparator extends QueryExpression {

	/**
	 * Accepts only op values from EQUALS through LESS_EQUALS (0 to 5). That range check depends on
	 * the constants staying contiguous.
	 */
	ExpressionComparator(final String fieldName, final byte op, final int paramIndex) {
		this.fieldName = fieldName;
		this.paramIndex = paramIndex;
		this.op = op;
		if (op < EQUALS || op > LESS_EQUALS)
			throw new IllegalArgumentException("unknown operator: " + op);
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	public byte getOp() {
		return op;
	}

	@Override
	public String getOperatorName() {
		switch (op) {
			case EQUALS:
				return "==";
			case NOT_EQUALS:
				return "!=";
			case GREATER:
				return ">";
			case LESS:
				return "<";
			case GREATER_EQUALS:
				// This returns "=>", not ">=".
				return "=>";
			case LESS_EQUALS:
				return "<=";
			default:
				throw new IllegalArgumentException("unknown operator: " + op);
		}
	}

	@Override
	public String toString() {
		return "ExpressionComparator{" +
				"fieldName='" + fieldName + '\'' +
				", paramIndex=" + paramIndex +
				", op=" + getOperatorName() +
				'}';
	}

	private final String fieldName;
	private final int paramIndex;
	private final byte op;
	public final static byte EQUALS = 0;
	public final static byte NOT_EQUALS = 1;
	public final static byte GREATER = 2;
	public final static byte LESS = 3;
	public final static byte GREATER_EQUALS = 4;
	public final static byte LESS_EQUALS = 5;

}
