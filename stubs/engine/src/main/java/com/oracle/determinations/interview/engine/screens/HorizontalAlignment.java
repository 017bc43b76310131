/*
 * Stand-in for the interview engine host: horizontal alignment of an image control.
 */
package com.oracle.determinations.interview.engine.screens;

public enum HorizontalAlignment
{
    LEFT, CENTER, RIGHT
}
