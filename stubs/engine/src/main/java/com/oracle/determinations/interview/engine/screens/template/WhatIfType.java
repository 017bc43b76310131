/*
 * Stand-in for the interview engine host: where a what-if (dynamic) evaluation runs.
 */
package com.oracle.determinations.interview.engine.screens.template;

public enum WhatIfType
{
    NONE, CLIENT, SERVER
}
