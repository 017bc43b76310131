/*
 * Stand-in for the interview engine host: a state expression that holds while an attribute is relevant
 * (plain: while it is unknown or set by the user).
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public class RelevanceEvalExpression extends ServerEvalExpression
{
    public RelevanceEvalExpression(ConditionalExpressionTemplate expression, InterviewSession session,
            InterviewInstanceIdentifier context)
    {
        super(expression, session, context);
    }
}
