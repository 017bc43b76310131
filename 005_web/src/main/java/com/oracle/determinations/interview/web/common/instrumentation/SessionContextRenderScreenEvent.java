package com.oracle.determinations.interview.web.common.instrumentation;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * A screen is about to be rendered.
 */
public class SessionContextRenderScreenEvent implements SessionContextScreenEvent
{
    private final InterviewScreen screen;

    /**
     * Constructs an instance of this class.
     * 
     * @param screen screen which will be rendered
     */
    public SessionContextRenderScreenEvent(InterviewScreen screen)
    {
        // Raised before rendering, so listeners see the screen as it will be rendered.
        this.screen = screen;
    }

    /**
     * Gets the screen which will be rendered.
     * 
     * @return interview screen
     */
    public InterviewScreen getInterviewScreen()
    {
        // The same screen instance that will be rendered, not a copy.
        return screen;
    }
}
