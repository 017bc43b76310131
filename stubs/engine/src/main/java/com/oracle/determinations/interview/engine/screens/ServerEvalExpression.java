/*
 * Stand-in for the interview engine host: a state expression over an attribute of the session, evaluated
 * on the server.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;

public class ServerEvalExpression extends StateExpression
{
    private final InterviewSession session;
    private final InterviewInstanceIdentifier context;

    public ServerEvalExpression(ConditionalExpressionTemplate expression, InterviewSession session,
            InterviewInstanceIdentifier context)
    {
        super(expression);
        this.session = session;
        this.context = context;
    }

    public InterviewInstanceIdentifier getEvalContext()
    {
        return context;
    }

    @Override
    public boolean evaluate()
    {
        EntityInstance inst = context.findEntityInstance(session);
        return inst != null && getExpression().test(getExpression().getAttribute().getValue(inst));
    }
}
