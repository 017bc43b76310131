/*
 * Gives read access to one pass of mapping the tables a web service connector returned onto an
 * interview session. The inputs are the session, the adapter mapping, the entity instance mapping,
 * the raw input data, and the returned rows grouped by the entity their table maps to. The outputs
 * are the transaction built from those rows and any warnings raised along the way. Implementations
 * hold all of these together, so callers can inspect the inputs and results side by side.
 */
package com.oracle.determinations.connector.core.webservice.model;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.List;
import java.util.Map;

/**
 * Maps the tables returned by a web service connector into a transaction on the interview session.
 */
public interface DataMapper
{
    /** The transaction built from the returned data. */
    public InterviewUserData getTransaction();

    /** The warnings raised while mapping, keyed by warning code. */
    public Map<Integer, String> getWarnings();

    public Session getSession();

    public AdapterMapping getMapping();

    public EntityInstanceMapping getEntityInstanceMapping();

    /** The returned rows, keyed by the entity their table is mapped to. */
    public Map<Entity, List<Row>> getRowsByEntity();

    public InputData getInputData();
}
