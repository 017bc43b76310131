/*
 * Stand-in for the interview engine host: the outcome of a data transaction (seed, submit, checkpoint),
 * successful while no error has been added.
 */
package com.oracle.determinations.interview.engine.data;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

import java.util.ArrayList;
import java.util.List;
import com.oracle.determinations.interview.engine.data.error.Warning;

public class TransactionResult
{
    private final List<Error> errors = new ArrayList<Error>();

    public void addError(Error error)
    {
        errors.add(error);
    }

    public void addError(final String message)
    {
        errors.add(new Error()
        {
            @Override
            public String getMessage()
            {
                return message;
            }

            @Override
            public boolean isRelated(InterviewControl control)
            {
                return false;
            }
        });
    }

    public List<Error> getErrors()
    {
        return errors;
    }

    public boolean isSuccess()
    {
        return errors.isEmpty();
    }
    /* ADDED-BY-005: members the web interview library calls */
    private final List<Warning> warnings = new ArrayList<Warning>();
    private boolean dataSaved;

    public void addWarning(Warning warning)
    {
        warnings.add(warning);
    }

    public List<Warning> getWarnings()
    {
        return warnings;
    }

    /** Adds the errors and warnings of the other result (not its data-saved flag). */
    public void copyAllFrom(TransactionResult other)
    {
        errors.addAll(other.getErrors());
        warnings.addAll(other.getWarnings());
    }

    public void markDataSaved()
    {
        dataSaved = true;
    }

    public boolean isDataSaved()
    {
        return dataSaved;
    }
}
