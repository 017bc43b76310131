/*
 * Stand-in for the interview engine host: a screen in the screen order, with what the interview knows
 * about it: whether it is shown and whether its inputs are answered.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;

public class ScreenOrderScreenInstance extends ScreenOrderItemInstance
{
    private final InterviewScreen screen;

    public ScreenOrderScreenInstance(InterviewScreen screen)
    {
        super(screen.getRawTitle(), screen.getContext());
        this.screen = screen;
    }

    public InterviewScreen getScreen()
    {
        return screen;
    }

    /** Shown screens, and relevant screens while any of their inputs is visible. */
    public boolean shouldShow()
    {
        ShowScreenState state = screen.getShowScreenState();
        return state == ShowScreenState.SHOW || (state == ShowScreenState.RELEVANT && isHasAnyRelevant());
    }

    public boolean isHasAnyRelevant()
    {
        for (InterviewControl ctrl : screen.getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ctrl.isVisible())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isHasUncollectedMandatory()
    {
        for (InterviewControl ctrl : screen.getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ctrl.isVisible() && ((InputInterviewControl) ctrl).isMandatory()
                    && isMissing(((InputInterviewControl) ctrl).getValue()))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasEditableUnknownRelevant()
    {
        for (InterviewControl ctrl : screen.getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ((InputInterviewControl) ctrl).isEditable()
                    && ((InputInterviewControl) ctrl).getValue() == null)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isMissing(Object value)
    {
        return value == null || value == Uncertain.INSTANCE || "".equals(value);
    }
}
