/*
 * Stand-in for the interview engine host: a goal of an interview and the screen it is at. A goal with no
 * screen of its own is at the first shown screen that still has inputs to answer (else the last shown
 * screen). Its state is "goal id" or "goal id~screen id". The screen order is one stage holding every screen.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

public class InterviewGoal
{
    private static final char SCREEN_SEPARATOR = '~';

    private final InterviewSession session;
    private final String id;
    private final String screenId;

    public InterviewGoal(InterviewSession session, String id, String screenId)
    {
        this.session = session;
        this.id = id;
        this.screenId = screenId;
    }

    /**
     * @throws IllegalArgumentException when the state names a screen the policy model does not have
     */
    public static InterviewGoal getGoalFromState(InterviewSession session, String goalState)
    {
        int sep = goalState.indexOf(SCREEN_SEPARATOR);
        if (sep < 0)
        {
            return new InterviewGoal(session, goalState, null);
        }
        String screen = goalState.substring(sep + 1);
        if (session.getRulebase().getScreenTemplate(screen) == null)
        {
            throw new IllegalArgumentException("Invalid goal state: " + goalState);
        }
        return new InterviewGoal(session, goalState.substring(0, sep), screen);
    }

    public String getId()
    {
        return id;
    }

    public InterviewSession getSession()
    {
        return session;
    }

    public String getGoalState()
    {
        return screenId == null ? id : id + SCREEN_SEPARATOR + screenId;
    }

    /** The same goal, at the given screen. */
    public InterviewGoal investigateFrom(String fromScreenId)
    {
        return new InterviewGoal(session, id, fromScreenId);
    }

    public ScreenOrderInstance getScreenOrderInstance()
    {
        ScreenOrderInstance order = new ScreenOrderInstance();
        // one stage holding every screen
        order.add(new ScreenOrderItemContainerInstance(session.getRulebase().getName(), InterviewInstanceIdentifier.GLOBAL_IDENTIFIER));
        for (ScreenTemplate template : session.getRulebase().getScreenTemplates())
        {
            order.add(new ScreenOrderScreenInstance(session.getScreenService().getScreen(template.getId())));
        }
        return order;
    }

    public InterviewScreen getScreen()
    {
        if (screenId != null)
        {
            return session.getScreenService().getScreen(screenId);
        }
        ScreenOrderScreenInstance lastShown = null;
        for (ScreenOrderItemInstance item : getScreenOrderInstance().getAllItems())
        {
            if (!(item instanceof ScreenOrderScreenInstance))
            {
                continue;
            }
            ScreenOrderScreenInstance screen = (ScreenOrderScreenInstance) item;
            if (screen.shouldShow())
            {
                if (screen.isHasUncollectedMandatory() || screen.hasEditableUnknownRelevant())
                {
                    return screen.getScreen();
                }
                lastShown = screen;
            }
        }
        if (lastShown == null)
        {
            throw new IllegalStateException("No screen to show in " + session.getRulebase().getName());
        }
        return lastShown.getScreen();
    }

    @Override
    public String toString()
    {
        return getGoalState();
    }
}
