/*
 * Stand-in for the interview engine host: what the engine registers its plugins with.
 */
package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.util.plugins.RegisterArgs;

public class InterviewEngineRegisterArgs implements RegisterArgs
{
}
