/*
 * Stand-in for the rule-execution server host: the progress of a batch request (cases read so far).
 */
package com.oracle.determinations.server.rest.batch;

public class BatchSession
{
    private int casesRead;

    public int getCasesRead()
    {
        return casesRead;
    }

    /** Counts one more case read from the request. */
    public void caseRead()
    {
        casesRead++;
    }
}
