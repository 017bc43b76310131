/*
 * Stand-in for the interview engine host: an error about one screen control.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface ControlError extends Error
{
    String getControlId();
}
