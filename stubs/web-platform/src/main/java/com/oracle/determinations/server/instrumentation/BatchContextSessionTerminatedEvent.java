/*
 * Stand-in for the rule-execution server host: a batch request was ended by an error.
 */
package com.oracle.determinations.server.instrumentation;

import com.oracle.determinations.server.rest.batch.BatchSession;
import com.oracle.determinations.web.rest.RESTRequest;

public class BatchContextSessionTerminatedEvent extends BatchContextInstrumentationEvent
{
    public BatchContextSessionTerminatedEvent(RESTRequest request, BatchSession batchSession)
    {
        super(request, batchSession);
    }
}
