/*
 * Stand-in for the rule-execution server host: what a InterviewContext instrumentation plugin is created with.
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.services.interview.InterviewContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class InterviewContextInstrumentationRegisterArgs implements RegisterArgs
{
    private final InterviewContext interviewContext;

    public InterviewContextInstrumentationRegisterArgs(InterviewContext interviewContext)
    {
        this.interviewContext = interviewContext;
    }

    public InterviewContext getInterviewContext()
    {
        return interviewContext;
    }
}
