/*
 * Stand-in for the interview engine host: how strictly screen data is checked when it is set.
 */
package com.oracle.determinations.interview.engine;

public enum DataContractOptions
{
    ENFORCE_ALL, IGNORE_MANDATORY, IGNORE_MANDATORY_EVENTS
}
