/*
 * Holds child controls in insertion order and finds a control by raw id with a depth-first search
 * that descends into any child that is itself a ControlContainer. Callers get a read-only view of
 * the children, and only addControl changes them.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LocalEngineGroupControl
    extends LocalEngineControl
    implements GroupControl
{
    protected List<Control> controls = new ArrayList<Control>();


    public LocalEngineGroupControl(InterviewControl ctrl,
                                   ControlContainer parent,
                                   NativeScreen screen)
    {
        super(ctrl, parent, screen);
    }

    public List<Control> getControls()
    {
        return Collections.unmodifiableList(this.controls);
    }

    public void addControl(Control ctrl)
    {
        this.controls.add(ctrl);
    }

    /**
     * Returns the first match in depth-first order, checking each child before its descendants, or
     * null when nothing matches.
     */
    public Control getControl(String id)
    {
        for (Control ctrl : this.controls)
        {
            if (ctrl.getRawId().equals(id))
                return ctrl;
            else if (ctrl instanceof ControlContainer)
            {
                Control found = ((ControlContainer)ctrl).getControl(id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
