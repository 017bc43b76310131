package com.oracle.determinations.interview.web.common.exceptions.error;

import java.io.Serializable;

/**
 * This class represents an exception that happened during an attempt to start a
 * new session, but the limit of active sessions has been reached.
 */
public class MaxSessionCountError
        extends
        StartSessionError
        implements
        WebInterviewError, Serializable
{
    private static final long serialVersionUID = -166781177590439315L;

    /**
     * Default constructor
     */
    public MaxSessionCountError()
    {
        // Fixed message; there is no count or limit field to report.
        super("A new session can not be started because the maximum active Interview Session limit has been reached.");
    }

}
