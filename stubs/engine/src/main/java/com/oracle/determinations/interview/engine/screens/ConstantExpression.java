/*
 * Stand-in for the interview engine host: a state expression with a fixed result.
 */
package com.oracle.determinations.interview.engine.screens;

public class ConstantExpression extends StateExpression
{
    private final boolean value;

    public ConstantExpression(boolean value)
    {
        super(null);
        this.value = value;
    }

    @Override
    public boolean evaluate()
    {
        return value;
    }
}
