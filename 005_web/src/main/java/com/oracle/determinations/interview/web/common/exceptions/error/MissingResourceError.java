/*
 * Reports a missing resource file by name, passing the name and a built message to
 * ResourceException. It is never tied to a screen control.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.exceptions.ResourceException;

import java.io.Serializable;

/**
 * In the event that a resource file is missing
 */
public class MissingResourceError extends ResourceException implements WebInterviewError, Serializable {
    private static final long serialVersionUID = 2572675314166627992L;

    public MissingResourceError(String fileName) {
        super(fileName, "Missing file: "+fileName);
    }

    public MissingResourceError(String fileName, Throwable t) {
        // Same as the single-argument form, but also passes the underlying cause along.
        super(fileName, "Missing file:" + fileName, t);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }

}
