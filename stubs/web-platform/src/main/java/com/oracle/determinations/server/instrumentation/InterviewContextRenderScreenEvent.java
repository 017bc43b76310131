/*
 * Stand-in for the rule-execution server host: an interview screen has been shown; names the screen by its id.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

public class InterviewContextRenderScreenEvent implements InstrumentationEvent
{
    private final String screenId;

    public InterviewContextRenderScreenEvent(String screenId)
    {
        this.screenId = screenId;
    }

    public String getScreenId()
    {
        return screenId;
    }
}
