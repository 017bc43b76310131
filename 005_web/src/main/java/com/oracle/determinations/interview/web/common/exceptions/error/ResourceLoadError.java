package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.exceptions.ResourceException;

import java.io.Serializable;

/**
 * Indicates that a resource could not be loaded.
 */
public class ResourceLoadError extends ResourceException implements WebInterviewError, Serializable
{
    private static final long serialVersionUID = 8559311831865127336L;

    /**
     * Constructs an instance representing the invalid resource file.
     * 
     * @param fileName resource file name
     */
    public ResourceLoadError(String fileName)
    {
        // The same prefixed message is used by both constructors, so log text stays uniform
        // whether or not a cause is known.
        super(fileName, "Could not load resource: " + fileName);
    }

    /**
     * Constructs an instance representing the invalid resource file and root cause of the failure.
     * 
     * @param fileName resource file name
     * @param cause causal exception
     */
    public ResourceLoadError(String fileName, Throwable cause)
    {
        // Keeps the underlying exception as the cause so its stack trace is not lost.
        super(fileName, "Could not load resource: " + fileName, cause);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // A resource failure is not tied to any control and is never reported against a field.
        return false;
    }
}
