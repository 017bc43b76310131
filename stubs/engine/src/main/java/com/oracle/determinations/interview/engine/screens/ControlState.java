/*
 * Stand-in for the interview engine host: the state a screen control is shown in.
 */
package com.oracle.determinations.interview.engine.screens;

public enum ControlState
{
    ENABLED, HIDDEN, OPTIONAL, MANDATORY, READ_ONLY
}
