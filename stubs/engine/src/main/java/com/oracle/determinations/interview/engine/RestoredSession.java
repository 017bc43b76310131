/*
 * Stand-in for the interview engine host: the outcome of restoring a session from a checkpoint: the goal
 * it was at, with any errors and warnings.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;

import java.util.ArrayList;
import java.util.List;

public class RestoredSession
{
    private final InterviewGoal goal;
    private final List<Error> errors = new ArrayList<Error>();
    private final List<Warning> warnings = new ArrayList<Warning>();

    public RestoredSession(InterviewGoal goal)
    {
        this.goal = goal;
    }

    public InterviewGoal getGoal()
    {
        return goal;
    }

    public List<Error> getErrors()
    {
        return errors;
    }

    public List<Warning> getWarnings()
    {
        return warnings;
    }
}
