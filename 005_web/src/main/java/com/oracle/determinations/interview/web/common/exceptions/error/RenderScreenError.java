package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * Indicates an error occurred during screen render.
 */
public class RenderScreenError extends WebInterviewException implements WebInterviewError, Serializable
{
    private static final long serialVersionUID = -1843975954487940537L;

    /**
     * Public as well as exposed by a getter, so callers may read it either way.
     */
    public final String description;

    /**
     * Constructs an instance representing the cause of the screen rendering error.
     * 
     * @param message reason for screen rendering failure
     */
    public RenderScreenError(String message)
    {
        // The prefix goes only into the exception message; the description keeps the bare cause
        // for display.
        super("Unable to render screen: " + message);
        this.description = message;
    }

    /**
     * Gets a description of the cause of the screen rendering error.
     * 
     * @return general error cause
     */
    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // A render failure concerns the whole screen, so it is never related to a single control.
        return false;
    }
}
