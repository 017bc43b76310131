/*
 * Holds the pair that QueryExpression.optimisedQuery returns: a completeness marker, which it sets
 * to Boolean.TRUE, Uncertain or null, and the pruned expression, which may be null.
 */
package com.oracle.determinations.connector.core.mapping;

public class OptimisedQuery
{
    private final Object completeness;
    private final QueryExpression expr;

    public OptimisedQuery(Object completeness, QueryExpression expr)
    {
        this.completeness = completeness;
        this.expr = expr;
    }

    public Object getCompleteness()
    {
        return completeness;
    }

    public QueryExpression getExpr()
    {
        return expr;
    }
}
