/*
 * Stand-in for the rule-execution server host: an instrumentation event of a batch request,
 * carrying the REST request and the batch's progress.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.rest.batch.BatchSession;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.web.rest.RESTRequest;

public abstract class BatchContextInstrumentationEvent implements InstrumentationEvent
{
    private final RESTRequest request;
    private final BatchSession batchSession;

    protected BatchContextInstrumentationEvent(RESTRequest request, BatchSession batchSession)
    {
        this.request = request;
        this.batchSession = batchSession;
    }

    public RESTRequest getRequest()
    {
        return request;
    }

    public BatchSession getBatchSession()
    {
        return batchSession;
    }
}
