/*
 * Stand-in for the interview engine host: finds the instances of a session that controls and expressions
 * are evaluated in.
 */
package com.oracle.determinations.interview.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public final class RuleSessionUtils
{
    private RuleSessionUtils()
    {
    }

    /** The instance a control's text is substituted from: its context instance. */
    public static EntityInstance getSubstitutionContext(InterviewControl ctrl)
    {
        return ctrl.getContext().findEntityInstance(ctrl.getInterviewSession());
    }

    /** The instance an attribute is evaluated in: the instance or the one containing it of the attribute's entity. */
    public static EntityInstance getEvaluationContext(EntityInstance inst, Attribute attr)
    {
        EntityInstance current = inst;
        while (current != null && attr != null && current.getEntity() != attr.getEntity())
        {
            current = current.getParent();
        }
        return current != null ? current : inst;
    }

    /** The instance an attribute or relationship of a control is evaluated in: the control's context. */
    public static InterviewInstanceIdentifier getEvaluationContextIdentifier(InterviewControl ctrl, ModelItem item)
    {
        return ctrl.getContext();
    }
}
