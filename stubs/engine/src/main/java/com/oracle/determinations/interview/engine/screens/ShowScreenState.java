/*
 * Stand-in for the interview engine host: when a screen is shown in the screen order.
 */
package com.oracle.determinations.interview.engine.screens;

public enum ShowScreenState
{
    SHOW, HIDE, RELEVANT
}
