/*
 * Stand-in for the rule-execution server host: the state of one interview (SOAP interview service)
 * session: its rulebase, and its engine session once it has started.
 */
package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;

public class InterviewContext
{
    private final InterviewRulebase interviewRulebase;
    private InterviewSession interviewSession;

    public InterviewContext(InterviewRulebase interviewRulebase)
    {
        this.interviewRulebase = interviewRulebase;
    }

    public InterviewRulebase getInterviewRulebase()
    {
        return interviewRulebase;
    }

    /** Null until the session has started. */
    public InterviewSession getInterviewSession()
    {
        return interviewSession;
    }

    public void setInterviewSession(InterviewSession interviewSession)
    {
        this.interviewSession = interviewSession;
    }
}
