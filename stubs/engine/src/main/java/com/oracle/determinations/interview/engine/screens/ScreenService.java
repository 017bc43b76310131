/*
 * Stand-in for the interview engine host: hands out fresh screens of a session by id.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

public class ScreenService
{
    private final InterviewSession session;

    public ScreenService(InterviewSession session)
    {
        this.session = session;
    }

    /**
     * @throws IllegalArgumentException when the policy model has no such screen
     */
    public InterviewScreen getScreen(String screenId)
    {
        ScreenTemplate template = session.getRulebase().getScreenTemplate(screenId);
        if (template == null)
        {
            throw new IllegalArgumentException("No screen '" + screenId + "' in " + session.getRulebase().getName());
        }
        return new InterviewScreen(session, template);
    }
}
