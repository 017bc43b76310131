package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.io.Serializable;

/**
 * This is a {@link StartSessionError} that is caused by the client trying to
 * start a session/interview and providing a session key that's already being
 * used by another session.
 */
public class DuplicateSessionKeyError
        extends
        StartSessionError
        implements
        WebInterviewError, Serializable
{
    private static final long serialVersionUID = 3059781302371169621L;

    /**
     * @param sessionId session id that is causing the error
     */
    public DuplicateSessionKeyError(String sessionId)
    {
        // The rejected id is put in the message text only; it is not kept as a field.
        super("Can not create new session because session id already exists: " + sessionId);
    }

    @Override
    public boolean isRelated(InterviewControl ctrl) {
        // Session start failures concern no control.
        return false;
    }

}
