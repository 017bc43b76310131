/*
 * An exception with two constructors: one supplies a fixed default message and the other passes
 * the caller's message through. It adds no state to WebInterviewException.
 */
package com.oracle.determinations.interview.web.common.exceptions;

import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

/**
 * Identifies that a screen or control cannot be translated.
 */
@SuppressWarnings("serial")
public class ScreenModelException extends WebInterviewException {

    public ScreenModelException() {
        super("Could not translate this screen/control.");
    }

    public ScreenModelException(String message) {
        super(message);
    }

}
