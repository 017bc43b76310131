/*
 * Stand-in for the rule-execution server host: a batch request has finished.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.rest.batch.BatchSession;
import com.oracle.determinations.web.rest.RESTRequest;

public class BatchContextSessionFinalisedEvent extends BatchContextInstrumentationEvent
{
    public BatchContextSessionFinalisedEvent(RESTRequest request, BatchSession batchSession)
    {
        super(request, batchSession);
    }
}
