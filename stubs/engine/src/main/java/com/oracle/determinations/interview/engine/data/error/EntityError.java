/*
 * Stand-in for the interview engine host: an error about an entity instance.
 */
package com.oracle.determinations.interview.engine.data.error;

import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class EntityError implements Error
{
    private final String message;
    private final String entityId;
    private final String instanceName;

    public EntityError(String message, String entityId, String instanceName)
    {
        this.message = message;
        this.entityId = entityId;
        this.instanceName = instanceName;
    }

    public String getMessage()
    {
        return message;
    }

    public String getEntityId()
    {
        return entityId;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public boolean isRelated(InterviewControl control)
    {
        return false;
    }
}
