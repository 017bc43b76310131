/*
 * Stand-in for the interview engine host: a condition on an attribute ("is one of the values", "is
 * known", ...) or on a relationship, as declared in the policy model.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.List;

public class ConditionalExpressionTemplate
{
    public enum ExprType
    {
        ATTRIBUTE, RELATIONSHIP
    }

    public enum Op
    {
        EQUALS, NOT_EQUALS, KNOWN, UNKNOWN
    }

    private final ExprType exprType;
    private final Op op;
    private final Attribute attribute;
    private final Relationship relationship;
    private final List<Object> values;
    private final WhatIfType whatIfType;

    public ConditionalExpressionTemplate(Attribute attribute, Op op, List<Object> values, WhatIfType whatIfType)
    {
        this.exprType = ExprType.ATTRIBUTE;
        this.op = op;
        this.attribute = attribute;
        this.relationship = null;
        this.values = values != null ? values : new ArrayList<Object>();
        this.whatIfType = whatIfType;
    }

    public ConditionalExpressionTemplate(Relationship relationship, Attribute attribute, Op op, List<Object> values,
            WhatIfType whatIfType)
    {
        this.exprType = ExprType.RELATIONSHIP;
        this.op = op;
        this.attribute = attribute;
        this.relationship = relationship;
        this.values = values != null ? values : new ArrayList<Object>();
        this.whatIfType = whatIfType;
    }

    public ExprType getExprType()
    {
        return exprType;
    }

    public Op getOp()
    {
        return op;
    }

    public Attribute getAttribute()
    {
        return attribute;
    }

    public Relationship getRelationship()
    {
        return relationship;
    }

    public List<Object> getValues()
    {
        return values;
    }

    public WhatIfType getWhatIfType()
    {
        return whatIfType;
    }

    /** Whether the value meets the condition. */
    public boolean test(Object value)
    {
        switch (op)
        {
            case KNOWN:
                return value != null;
            case UNKNOWN:
                return value == null;
            case NOT_EQUALS:
                return value != null && !values.contains(value);
            default:
                return value != null && values.contains(value);
        }
    }
}
