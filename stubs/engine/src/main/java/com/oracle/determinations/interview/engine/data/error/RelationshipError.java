/*
 * Stand-in for the interview engine host: an error about the targets of a relationship of an instance.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class RelationshipError implements Error
{
    private final String message;
    private final String relationshipId;
    private final InterviewInstanceIdentifier source;

    public RelationshipError(String message, String relationshipId, InterviewInstanceIdentifier source)
    {
        this.message = message;
        this.relationshipId = relationshipId;
        this.source = source;
    }

    public String getMessage()
    {
        return message;
    }

    public String getRelationshipId()
    {
        return relationshipId;
    }

    public InterviewInstanceIdentifier getSource()
    {
        return source;
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
