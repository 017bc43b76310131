package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * Session context is about to submit a screen.
 */
public class SessionContextSubmitScreenEvent implements SessionContextScreenEvent
{
    private final InterviewScreen screen;

    /**
     * Constructs an instance of this class.
     * 
     * @param screen screen which will be submitted
     */
    public SessionContextSubmitScreenEvent(InterviewScreen screen)
    {
        // Raised before the submit, so listeners see the screen before its values are applied.
        this.screen = screen;
    }

    /**
     * Gets the screen which will be submitted.
     * 
     * @return interview screen
     */
    public InterviewScreen getInterviewScreen()
    {
        // The same screen instance that will be submitted, not a copy.
        return screen;
    }
}
