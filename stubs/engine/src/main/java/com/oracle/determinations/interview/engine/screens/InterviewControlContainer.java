/*
 * Stand-in for the interview engine host: a screen or control that holds child controls.
 */
package com.oracle.determinations.interview.engine.screens;

import java.util.List;

public interface InterviewControlContainer
{
    List<InterviewControl> getControls();
}
