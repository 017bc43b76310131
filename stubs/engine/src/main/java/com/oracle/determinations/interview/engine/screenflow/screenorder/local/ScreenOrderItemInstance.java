/*
 * Stand-in for the interview engine host: an item of the screen order (a screen or a stage holding
 * screens).
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public abstract class ScreenOrderItemInstance
{
    private final String rawText;
    private final InterviewInstanceIdentifier context;

    protected ScreenOrderItemInstance(String rawText, InterviewInstanceIdentifier context)
    {
        this.rawText = rawText;
        this.context = context;
    }

    public String getRawText()
    {
        return rawText;
    }

    public InterviewInstanceIdentifier getContext()
    {
        return context;
    }
}
