package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * This class represents an exception that was thrown by a client action, but
 * the client did not have an interview session associated with it in order to
 * process the request.
 */
public class NoActiveSessionError
        extends
        WebInterviewException
        implements
        WebInterviewError, Serializable
{
    private static final long serialVersionUID = -797505937324598660L;
    private String startSessionURI;

    /**
     * Default constructor
     */
    public NoActiveSessionError()
    {
        super("No interview session available.");

        // Empty rather than null, so startSessionLink never yields null from the first two
        // constructors.
        startSessionURI = "";
    }

    /**
     * Constructor that accepts a custom message
     *
     * @param message
     *            the custom message about the error
     */
    public NoActiveSessionError(String message)
    {
        super(message);

        startSessionURI = "";
    }

    /**
     * Constructor that accepts a custom message and a link to start a new session
     *
     * @param message
     *            the custom message about the error
     */
    public NoActiveSessionError(String message, String startSessionLink)
    {
        super(message);

        // Stored as given; a null link here does come back as null.
        startSessionURI = startSessionLink;
    }

    /**
     * Link a caller can offer for starting a new session; empty when none was given.
     */
    public String startSessionLink()
    {
        return startSessionURI;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // A missing session concerns no control.
        return false;
    }

}
