/*
 * Stand-in for the rule-execution server host: what a BatchContext instrumentation plugin is created with.
 */
package com.oracle.determinations.server.plugins.instrumentation;

import com.oracle.determinations.server.rest.batch.BatchContext;
import com.oracle.determinations.util.plugins.RegisterArgs;

public class BatchContextInstrumentationRegisterArgs implements RegisterArgs
{
    private final BatchContext batchContext;

    public BatchContextInstrumentationRegisterArgs(BatchContext batchContext)
    {
        this.batchContext = batchContext;
    }

    public BatchContext getBatchContext()
    {
        return batchContext;
    }
}
