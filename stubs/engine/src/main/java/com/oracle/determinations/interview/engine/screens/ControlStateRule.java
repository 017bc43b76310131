/*
 * Stand-in for the interview engine host: the rule that decides whether a control is hidden, read-only or
 * optional, from its expressions (checked in that order) and its default state.
 */
package com.oracle.determinations.interview.engine.screens;

public class ControlStateRule
{
    private final InterviewControl control;
    private final ControlState defaultState;
    private final StateExpression hideIfExpression;
    private final StateExpression readOnlyIfExpression;
    private final StateExpression optionalIfExpression;

    public ControlStateRule(InterviewControl control, ControlState defaultState, StateExpression hideIfExpression,
            StateExpression readOnlyIfExpression, StateExpression optionalIfExpression)
    {
        this.control = control;
        this.defaultState = defaultState;
        this.hideIfExpression = hideIfExpression;
        this.readOnlyIfExpression = readOnlyIfExpression;
        this.optionalIfExpression = optionalIfExpression;
    }

    public InterviewControl getControl()
    {
        return control;
    }

    public ControlState getDefaultState()
    {
        return defaultState;
    }

    public StateExpression getHideIfExpression()
    {
        return hideIfExpression;
    }

    public StateExpression getReadOnlyIfExpression()
    {
        return readOnlyIfExpression;
    }

    public StateExpression getOptionalIfExpression()
    {
        return optionalIfExpression;
    }

    /** True when every expression of the rule has a fixed result. */
    public boolean isConstant()
    {
        return isConstant(hideIfExpression) && isConstant(readOnlyIfExpression) && isConstant(optionalIfExpression);
    }

    private static boolean isConstant(StateExpression expr)
    {
        return expr == null || expr instanceof ConstantExpression;
    }

    public ControlState getCurrentState()
    {
        if (hideIfExpression != null && hideIfExpression.evaluate())
        {
            return ControlState.HIDDEN;
        }
        if (readOnlyIfExpression != null && readOnlyIfExpression.evaluate())
        {
            return ControlState.READ_ONLY;
        }
        if (optionalIfExpression != null && optionalIfExpression.evaluate())
        {
            return ControlState.OPTIONAL;
        }
        return defaultState;
    }
}
