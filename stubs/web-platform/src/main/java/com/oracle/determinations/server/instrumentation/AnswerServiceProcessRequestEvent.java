/*
 * Stand-in for the rule-execution server host: an Answer service request is being processed.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class AnswerServiceProcessRequestEvent extends ServiceInstrumentationEvent
{
    public AnswerServiceProcessRequestEvent(InterviewRulebase rulebase)
    {
        super(rulebase);
    }
}
