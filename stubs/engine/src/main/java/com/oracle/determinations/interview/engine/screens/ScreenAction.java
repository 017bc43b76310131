/*
 * Stand-in for the interview engine host: what leaving a screen does: go to the next screen,
 * submit the interview's data, or stop the interview.
 */
package com.oracle.determinations.interview.engine.screens;

public enum ScreenAction
{
    NEXT("next"),
    SUBMIT("submit"),
    STOP("stop");

    private final String text;

    ScreenAction(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }

    /**
     * The action with the given name, ignoring case.
     *
     * @throws IllegalArgumentException for any other name, or null
     */
    public static ScreenAction fromString(String action)
    {
        for (ScreenAction a : values())
        {
            if (a.text.equalsIgnoreCase(action))
            {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown screen action: " + action);
    }
}
