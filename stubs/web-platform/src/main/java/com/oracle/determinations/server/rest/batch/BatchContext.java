/*
 * Stand-in for the rule-execution server host: one batch (REST) assessment request and the
 * rulebase it runs against.
 */
package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.interview.engine.InterviewRulebase;

public class BatchContext
{
    private final InterviewRulebase interviewRulebase;

    public BatchContext(InterviewRulebase interviewRulebase)
    {
        this.interviewRulebase = interviewRulebase;
    }

    public InterviewRulebase getInterviewRulebase()
    {
        return interviewRulebase;
    }
}
