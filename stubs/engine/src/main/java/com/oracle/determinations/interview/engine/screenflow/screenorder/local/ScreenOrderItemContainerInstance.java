/*
 * Stand-in for the interview engine host: a stage of the screen order, holding screens.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

public class ScreenOrderItemContainerInstance extends ScreenOrderItemInstance
{
    public ScreenOrderItemContainerInstance(String rawText, InterviewInstanceIdentifier context)
    {
        super(rawText, context);
    }
}
