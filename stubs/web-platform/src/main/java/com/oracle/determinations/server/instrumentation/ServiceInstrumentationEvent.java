/*
 * Stand-in for the rule-execution server host: an instrumentation event of a SOAP service
 * request, naming the rulebase the request runs against.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public abstract class ServiceInstrumentationEvent implements InstrumentationEvent
{
    private final InterviewRulebase rulebase;

    protected ServiceInstrumentationEvent(InterviewRulebase rulebase)
    {
        this.rulebase = rulebase;
    }

    public InterviewRulebase getRulebase()
    {
        return rulebase;
    }
}
