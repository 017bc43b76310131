/*
 * Stand-in for the rule-execution server host: an Assess service request is being processed.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class AssessServiceProcessRequestEvent extends ServiceInstrumentationEvent
{
    public AssessServiceProcessRequestEvent(InterviewRulebase rulebase)
    {
        super(rulebase);
    }
}
