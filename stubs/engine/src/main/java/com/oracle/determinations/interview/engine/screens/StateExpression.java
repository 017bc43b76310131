/*
 * Stand-in for the interview engine host: a boolean expression deciding a control's state.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public abstract class StateExpression
{
    private final ConditionalExpressionTemplate expression;

    protected StateExpression(ConditionalExpressionTemplate expression)
    {
        this.expression = expression;
    }

    public ConditionalExpressionTemplate getExpression()
    {
        return expression;
    }

    public abstract boolean evaluate();
}
