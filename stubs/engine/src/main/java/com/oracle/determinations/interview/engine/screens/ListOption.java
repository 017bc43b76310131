/*
 * Stand-in for the interview engine host: one option of a list input.
 */
package com.oracle.determinations.interview.engine.screens;

public class ListOption
{
    private final Object value;
    private final String rawDisplayText;
    private final int nodeDepth;
    private final boolean visible;

    public ListOption(Object value, String rawDisplayText, int nodeDepth, boolean visible)
    {
        this.value = value;
        this.rawDisplayText = rawDisplayText;
        this.nodeDepth = nodeDepth;
        this.visible = visible;
    }

    public Object getValue()
    {
        return value;
    }

    public String getRawDisplayText()
    {
        return rawDisplayText;
    }

    public String getDisplayText()
    {
        return rawDisplayText;
    }

    public int getNodeDepth()
    {
        return nodeDepth;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
