/*
 * Stand-in for the rule-execution server host: one case of the batch has been read and is about to be assessed.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.rest.batch.BatchSession;
import com.oracle.determinations.web.rest.RESTRequest;

public class BatchContextCasePreparedEvent extends BatchContextInstrumentationEvent
{
    public BatchContextCasePreparedEvent(RESTRequest request, BatchSession batchSession)
    {
        super(request, batchSession);
    }
}
