/*
 * Stand-in for the interview engine host: the declaration of an interview screen in the policy model:
 * its id, title, top-level control templates and named properties (captions, action, layout...).
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenTemplate
{
    private final String id;
    private final String title;
    private final List<ControlTemplate> controls = new ArrayList<ControlTemplate>();
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public ScreenTemplate(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public List<ControlTemplate> getControls()
    {
        return controls;
    }

    public ControlTemplate addControl(ControlTemplate control)
    {
        controls.add(control);
        return control;
    }

    /** Every control template of the screen, children after their parent. */
    public List<ControlTemplate> getAllControls()
    {
        List<ControlTemplate> all = new ArrayList<ControlTemplate>();
        collect(controls, all);
        return all;
    }

    private static void collect(List<ControlTemplate> list, List<ControlTemplate> out)
    {
        for (ControlTemplate ctrl : list)
        {
            out.add(ctrl);
            collect(ctrl.getChildren(), out);
        }
    }

    public Attribute getLatitudeAttribute()
    {
        return (Attribute) properties.get("latitudeAttribute");
    }

    public Attribute getLongitudeAttribute()
    {
        return (Attribute) properties.get("longitudeAttribute");
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public ScreenTemplate setProperty(String name, Object value)
    {
        properties.put(name, value);
        return this;
    }
}
