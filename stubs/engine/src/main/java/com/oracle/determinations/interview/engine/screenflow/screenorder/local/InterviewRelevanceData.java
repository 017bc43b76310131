/*
 * Stand-in for the interview engine host: which attributes and relationships are relevant. Plain: there
 * are no rules, so everything is relevant.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

public class InterviewRelevanceData
{
    public boolean isAttributeRelevant(EntityInstance instance, Attribute attribute)
    {
        return true;
    }

    public boolean isRelationshipRelevant(EntityInstance instance, Relationship relationship)
    {
        return true;
    }
}
