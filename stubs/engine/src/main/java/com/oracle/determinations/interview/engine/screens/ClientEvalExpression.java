/*
 * Stand-in for the interview engine host: a state expression over the value of an input on the same
 * screen, so the browser can evaluate it.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public class ClientEvalExpression extends StateExpression
{
    private final InputInterviewControl attributeInputControl;

    public ClientEvalExpression(ConditionalExpressionTemplate expression, InputInterviewControl attributeInputControl)
    {
        super(expression);
        this.attributeInputControl = attributeInputControl;
    }

    public InputInterviewControl getAttributeInputControl()
    {
        return attributeInputControl;
    }

    public Entity getEvalEntity()
    {
        return attributeInputControl.getAttribute().getEntity();
    }

    @Override
    public boolean evaluate()
    {
        return getExpression().test(attributeInputControl.getValue());
    }
}
