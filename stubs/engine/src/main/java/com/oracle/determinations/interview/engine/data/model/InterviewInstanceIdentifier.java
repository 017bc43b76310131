/*
 * Stand-in for the interview engine host: identifies an entity instance of an interview by its entity and
 * instance name (equal identifiers name the same instance); it also knows the identifier of its parent.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;

import java.io.Serializable;
import com.oracle.determinations.interview.engine.InterviewSession;

public class InterviewInstanceIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The identifier of the global instance. */
    public static final InterviewInstanceIdentifier GLOBAL_IDENTIFIER =
            new InterviewInstanceIdentifier(Rulebase.GLOBAL_ENTITY_NAME, Rulebase.GLOBAL_ENTITY_NAME);

    private final String entityId;
    private final String instanceName;
    private final InterviewInstanceIdentifier parent;

    public InterviewInstanceIdentifier(String entityId, String instanceName)
    {
        this(entityId, instanceName, null);
    }

    public InterviewInstanceIdentifier(String entityId, String instanceName, InterviewInstanceIdentifier parent)
    {
        this.entityId = entityId;
        this.instanceName = instanceName;
        this.parent = parent;
    }

    /** The identifier of a session instance (the global instance gives {@link #GLOBAL_IDENTIFIER}). */
    public InterviewInstanceIdentifier(EntityInstance instance)
    {
        this(instance.getEntity().getName(),
                instance.getEntity().isGlobal() ? Rulebase.GLOBAL_ENTITY_NAME : instance.getName(),
                instance.getParent() != null ? new InterviewInstanceIdentifier(instance.getParent()) : null);
    }

    public String getEntityId()
    {
        return entityId;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public InterviewInstanceIdentifier getParent()
    {
        return parent;
    }

    public boolean isGlobal()
    {
        return entityId.equals(Rulebase.GLOBAL_ENTITY_NAME);
    }

    /** The session instance this identifier names, or null when there is none. */
    public EntityInstance findEntityInstance(Session session, Rulebase rulebase)
    {
        Entity entity = rulebase.getEntity(entityId);
        if (entity == null)
        {
            return null;
        }
        if (entity.isGlobal())
        {
            return session.getGlobalEntityInstance();
        }
        for (EntityInstance inst : session.getEntityInstances(entity))
        {
            if (inst.getName().equals(instanceName))
            {
                return inst;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof InterviewInstanceIdentifier))
        {
            return false;
        }
        InterviewInstanceIdentifier ident = (InterviewInstanceIdentifier)other;
        return entityId.equals(ident.entityId) && instanceName.equals(ident.instanceName);
    }

    @Override
    public int hashCode()
    {
        return entityId.hashCode() * 31 + instanceName.hashCode();
    }

    @Override
    public String toString()
    {
        return entityId + "[" + instanceName + "]";
    }
    /* ADDED-BY-005: members the web interview library calls */
    /** The session instance this identifier names, or null when there is none. */
    public EntityInstance findEntityInstance(InterviewSession session)
    {
        return findEntityInstance(session.getRuleSession(), session.getRulebase().getRulebase());
    }

    /** Plain stand-in: instances are identified by their names. */
    public InstanceIdentifierType getType()
    {
        return InstanceIdentifierType.InstanceName;
    }

    public Object getIdAttrVal()
    {
        return null;
    }

    public InterviewInstanceIdentifier getIdRelTarget()
    {
        return null;
    }

    /** The identifier of an instance named by the value of its entity's identifying attribute. */
    public InterviewInstanceIdentifier(Entity entity, Object identifyingValue, InterviewInstanceIdentifier parent)
    {
        this(entity.getName(), String.valueOf(identifyingValue), parent);
    }

    /** The identifier of an instance named by the target of its entity's identifying relationship. */
    public InterviewInstanceIdentifier(Entity entity, InterviewInstanceIdentifier relationshipTarget, InterviewInstanceIdentifier parent)
    {
        this(entity.getName(), relationshipTarget.getInstanceName(), parent);
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    /** The session instance this identifier names, or null when there is none. */
    public EntityInstance getEntityInstance(InterviewSession session)
    {
        return findEntityInstance(session);
    }
}
