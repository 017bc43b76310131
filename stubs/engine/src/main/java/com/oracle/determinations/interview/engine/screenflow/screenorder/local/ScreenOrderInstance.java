/*
 * Stand-in for the interview engine host: the screen order of a goal: every screen of the policy model,
 * in order.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import java.util.ArrayList;
import java.util.List;

public class ScreenOrderInstance
{
    private final List<ScreenOrderItemInstance> items = new ArrayList<ScreenOrderItemInstance>();

    public void add(ScreenOrderItemInstance item)
    {
        items.add(item);
    }

    public List<ScreenOrderItemInstance> getAllItems()
    {
        return items;
    }
}
