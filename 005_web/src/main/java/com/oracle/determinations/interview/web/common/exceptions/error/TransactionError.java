package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;

import java.io.Serializable;

/**
 * Indicates the result of a transaction contains errors or user input demands.
 */
public class TransactionError extends WebInterviewException implements WebInterviewError, Serializable
{
    /**
     * Fixed so serialized instances stay compatible across compatible edits.
     */
    private static final long serialVersionUID = -8325865991887310046L;

    private TransactionResult result;

    /**
     * Constructs an instance with the given message and transaction result.
     * 
     * @param errorMessage top-level error message
     * @param result transaction result
     */
    public TransactionError(String errorMessage, TransactionResult result)
    {
        super(errorMessage);
        // The result is kept so callers can show its errors or input demands; it is stored as
        // given, not copied.
        this.result = result;
    }

    /**
     * Gets the result of the transaction which has errors or requires user input.
     * 
     * @return transaction result
     */
    public TransactionResult getResult()
    {
        return result;
    }

    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        // The transaction error as a whole is not tied to any control, so this is never related to
        // a field.
        return false;
    }
}
