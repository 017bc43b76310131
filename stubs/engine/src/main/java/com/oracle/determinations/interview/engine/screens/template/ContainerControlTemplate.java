/*
 * Stand-in for the interview engine host: the declaration of a control that holds instances of a
 * relationship's target entity (an entity collect or group).
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Relationship;

public class ContainerControlTemplate extends ControlTemplate
{
    public ContainerControlTemplate(ControlType controlType, String id, String text, Relationship relationship)
    {
        super(controlType, id, text, null, relationship);
    }
}
