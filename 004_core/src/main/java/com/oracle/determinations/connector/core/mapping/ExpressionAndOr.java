/*
 * Joins child query expressions with AND or OR, chosen by op.
 */
package com.oracle.determinations.connector.core.mapping;

import java.util.Collections;
import java.util.List;

public final class ExpressionAndOr extends QueryExpression {
	public static final byte OP_AND = 0;
	public static final byte OP_OR = 1;
	private final List<QueryExpression> childExprs;
	private final byte op;

	/*package*/ ExpressionAndOr(byte op, List<QueryExpression> childExprs) {
		this.op = op;
		this.childExprs = childExprs;
	}

	public List<QueryExpression> getChildExprs() {
		// A read-only view over the list given to the constructor, which is stored without
		// copying, so later changes by its owner show through.
		return Collections.unmodifiableList(childExprs);
	}

	public byte getOp() {
		return op;
	}

	@Override
	public String getOperatorName() {
		// Any op other than OP_AND is reported as OR.
		return op == OP_AND ? "AND" : "OR";
	}

	@Override
	public String toString() {
		return "ExpressionAndOr{" +
				", op=" + getOperatorName() +
				'}';
	}
}
