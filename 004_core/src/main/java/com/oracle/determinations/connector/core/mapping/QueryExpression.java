/*
 * Prunes a query expression tree using the parameter values for one query run. optimisedQuery
 * first calls evalForRelevance, a depth-first walk that stores a three-valued result for every
 * node in a local map: a Boolean, Uncertain, or null for unknown. optimiseExpression then reads
 * that map to rebuild the tree, keeping only nodes recorded as TRUE and folding AND/OR children
 * through the private ExpressionConstant sentinels. The sentinels never leave this class: a TRUE
 * result becomes ExpressionAll.INSTANCE and a FALSE result becomes null. optimiseExpression
 * depends on the map being filled first, because any node with no TRUE entry is pruned.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class QueryExpression
{
    /**
     * Example: for AND(param 0, equals(field, param 1)) with values [TRUE, "x"], both leaves and
     * the AND evaluate to TRUE, the param becomes a dropped TRUE constant, and the single
     * remaining comparator is returned as the whole query. With values [FALSE, "x"], the AND is
     * FALSE, so the expression is null and completeness is TRUE.
     */
    public static OptimisedQuery optimisedQuery(QueryExpression expr, Object[] paramVals)
    {
        // ExpressionAll needs no evaluation, so it is returned unchanged as complete.
        if (expr == ExpressionAll.INSTANCE) return new OptimisedQuery(Boolean.TRUE, expr);
        HashMap<QueryExpression, Object> relevance = new HashMap<>();
        Object result = evalForRelevance(expr, paramVals, relevance);
        // Any Boolean result, true or false, means the whole tree could be decided from the
        // parameters; Uncertain and unknown (null) pass through as they are.
        Object relCompleteness = (result instanceof Boolean) ? Boolean.TRUE : (result == Uncertain.INSTANCE) ? Uncertain.INSTANCE :
                null;
        QueryExpression optimiseExpr = optimiseExpression(expr, relevance);
        // The top-level constants are swapped for what callers receive: ExpressionAll for "match
        // everything" and null for "match nothing".
        if (optimiseExpr == ExpressionConstant.TRUE_EXPR) optimiseExpr = ExpressionAll.INSTANCE;
        else if (optimiseExpr == ExpressionConstant.FALSE_EXPR) optimiseExpr = null;
        return new OptimisedQuery(relCompleteness, optimiseExpr);
    }

    /*
     * Works out how far each expression can be decided from the parameter values and records the
     * result for every sub-expression in evalMap: a Boolean when known, Uncertain when it depends
     * on an uncertain parameter, null when it depends on an unknown parameter.
     * Op 0 is AND, op 1 is OR.
     */
    private static Object evalForRelevance(QueryExpression expr, Object[] paramVals, HashMap<QueryExpression, Object> evalMap)
    {
        Object exprResult = null;
        if (expr instanceof ExpressionAndOr)
        {
            ExpressionAndOr exprAndOr = (ExpressionAndOr) expr;
            boolean hasUnknown = false;
            boolean hasUncertain = false;
            // The loop never exits early, so every child gets its own evalMap entry, which
            // optimiseExpression later looks up.
            for (QueryExpression childExpr : exprAndOr.getChildExprs())
            {
                Object result = evalForRelevance(childExpr, paramVals, evalMap);
                if (result == null)
                    hasUnknown = true;
                else if (result.equals(Boolean.TRUE) && exprAndOr.getOp() == 1)
                    exprResult = Boolean.TRUE;
                else if (result.equals(Boolean.FALSE) && exprAndOr.getOp() == 0)
                    exprResult = Boolean.FALSE;
                else if (result == Uncertain.INSTANCE)
                    hasUncertain = true;
            }
            // Reached when no child settled the result: a TRUE child of an AND or a FALSE child of
            // an OR is neutral. Uncertain plus unknown gives Uncertain for AND but unknown for OR.
            // Unknown alone leaves the result null.
            if (exprResult == null)
            {
                if (hasUncertain && hasUnknown)
                    exprResult = exprAndOr.getOp() == 1 ? null : Uncertain.INSTANCE;
                else if (hasUncertain)
                    exprResult = Uncertain.INSTANCE;
                else if (!hasUnknown)
                    exprResult = exprAndOr.getOp() == 1 ? Boolean.FALSE : Boolean.TRUE;
            }
        }
        else if ((expr instanceof ExpressionAll) || (expr instanceof ExpressionNull))
            exprResult = Boolean.TRUE;
        else if (expr instanceof ExpressionBoolean)
        {
            // The raw parameter value becomes the result, so a Boolean parameter decides the node,
            // and Uncertain or null propagate upward.
            exprResult = paramVals[((ExpressionBoolean) expr).getParamIndex()];
            if (exprResult instanceof TemporalValue)
                throw new IllegalArgumentException("Temporal values can not be used in constant expressions");
        }
        else
        {
            // Any other node is cast as a comparator or string test; another type would throw
            // ClassCastException. TRUE here only means the parameter is known and the field test
            // can stay in the query; the comparison itself is not evaluated.
            int paramIdx = ((expr instanceof ExpressionComparator) ? ((ExpressionComparator) expr).getParamIndex() : ((ExpressionString) expr).getParamIndex());
            Object val = paramVals[paramIdx];
            if (val == Uncertain.INSTANCE)
                exprResult = Uncertain.INSTANCE;
            else if (val == null)
                exprResult = null;
            else
                exprResult = Boolean.TRUE;
        }
        evalMap.put(expr, exprResult);
        return exprResult;
    }



    private static QueryExpression optimiseExpression(QueryExpression expr, HashMap<QueryExpression, Object> relevance)
    {
        // Nodes recorded as Uncertain, unknown or FALSE are all pruned as FALSE. Under an AND this
        // removes the whole AND; under an OR only that branch is removed.
        if (relevance.get(expr) != Boolean.TRUE)
            return ExpressionConstant.FALSE_EXPR;
        else if (expr instanceof ExpressionAndOr)
        {
            List<QueryExpression> newChildren = new ArrayList<>();
            byte op = ((ExpressionAndOr) expr).getOp();
            for (QueryExpression child : ((ExpressionAndOr) expr).getChildExprs())
            {
                QueryExpression newChild = optimiseExpression(child, relevance);
                // Example: OR(param 0 = TRUE, equals(...)) returns TRUE_EXPR at the param and
                // discards the comparator.
                if (op == 0 && newChild == ExpressionConstant.FALSE_EXPR)
                    return ExpressionConstant.FALSE_EXPR; 
                else if (op == 1 && newChild == ExpressionConstant.TRUE_EXPR)
                    return ExpressionConstant.TRUE_EXPR;
                else if (!(newChild instanceof ExpressionConstant))
                    newChildren.add(newChild);
            }

            // An empty child list falls back to the operator's identity; a single child is
            // unwrapped rather than wrapped in a one-element AND/OR.
            if (newChildren.size() == 0)
                return op == 0 ? ExpressionConstant.TRUE_EXPR : ExpressionConstant.FALSE_EXPR;
            else if (newChildren.size() == 1)
                return newChildren.get(0);
            else
                return new ExpressionAndOr(op, newChildren);
        }
        else if ((expr instanceof ExpressionBoolean) || (expr instanceof ExpressionAll))
            return ExpressionConstant.TRUE_EXPR;
        else if (expr instanceof ExpressionNull)
            return new ExpressionNull(((ExpressionNull) expr).getOp(), ((ExpressionNull) expr).getFieldName());
        else if (expr instanceof ExpressionComparator)
            return new ExpressionComparator(((ExpressionComparator) expr).getFieldName(), ((ExpressionComparator) expr).getOp(), ((ExpressionComparator) expr).getParamIndex());
        else if (expr instanceof ExpressionString)
            return new ExpressionString(((ExpressionString) expr).getFieldName(), ((ExpressionString) expr).getOp(), ((ExpressionString) expr).getParamIndex());
        else
            throw new IllegalArgumentException("Unrecognised expression");

    }

    public abstract String getOperatorName();

    /**
     * Sentinel constants that are compared by reference only and exist only during optimisation.
     */
    private static class ExpressionConstant extends QueryExpression
    {
        static final ExpressionConstant TRUE_EXPR = new ExpressionConstant("true");
        static final ExpressionConstant FALSE_EXPR = new ExpressionConstant("false");
        private String name;

        ExpressionConstant(String name)
        {
            this.name = name;
        }

        @Override
        public String getOperatorName()
        {
            return name;
        }
    }

}
