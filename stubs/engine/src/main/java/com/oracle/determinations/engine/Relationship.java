/*
 * Stand-in for the rules engine host: a relationship between two entities. A containment relationship
 * has the contained child instances as its targets; any other relationship holds the targets set on it.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

public class Relationship implements ModelItem
{
    private final Entity sourceEntity;
    private final String name;
    private final Entity targetEntity;
    private final RelationshipType relationshipType;
    private final String text;
    private final boolean containment;

    /** Declares a reference (non-containment) relationship from source to target. */
    public Relationship(Entity sourceEntity, String name, Entity targetEntity, RelationshipType relationshipType, String text)
    {
        this(sourceEntity, name, targetEntity, relationshipType, text, false);
    }

    Relationship(Entity sourceEntity, String name, Entity targetEntity, RelationshipType relationshipType, String text, boolean containment)
    {
        this.sourceEntity = sourceEntity;
        this.name = name;
        this.targetEntity = targetEntity;
        this.relationshipType = relationshipType;
        this.text = text;
        this.containment = containment;
        sourceEntity.addRelationship(this);
    }

    public String getName()
    {
        return name;
    }

    public Entity getSourceEntity()
    {
        return sourceEntity;
    }

    public Entity getTargetEntity()
    {
        return targetEntity;
    }

    public RelationshipType getRelationshipType()
    {
        return relationshipType;
    }

    public String getText()
    {
        return text;
    }

    /** The text with each %attribute% replaced by the formatted value of that attribute of the instance. */
    public String getSubstitutedText(EntityInstance instance)
    {
        return Session.substitute(text, instance);
    }

    public boolean isContainmentRelationship()
    {
        return containment;
    }

    /** Plain stand-in: relationships are declared in their primary direction and are never inferred by rules. */
    public boolean isPrimaryDirection()
    {
        return true;
    }

    public boolean isInferred()
    {
        return false;
    }

    /** The targets of the relationship for the instance, or null when they are not known. */
    public List<EntityInstance> getAllTargets(EntityInstance instance)
    {
        if (containment)
        {
            return instance.getChildren(targetEntity);
        }
        List<EntityInstance> targets = instance.getRelationshipTargets().get(name);
        return targets != null ? new ArrayList<EntityInstance>(targets) : null;
    }

    /** The targets known so far (an empty list when none are). */
    public List<EntityInstance> getKnownTargets(EntityInstance instance)
    {
        List<EntityInstance> targets = getAllTargets(instance);
        return targets != null ? targets : new ArrayList<EntityInstance>();
    }

    public boolean isKnown(EntityInstance instance)
    {
        if (containment)
        {
            return instance.isContainmentComplete(targetEntity);
        }
        return instance.getRelationshipTargets().containsKey(name);
    }

    public boolean isUncertain(EntityInstance instance)
    {
        return false;
    }

    public boolean isUserSet(EntityInstance instance)
    {
        return false;
    }

    /** Sets the targets of a reference relationship for the instance; null makes them unknown again. */
    public void setInstance(EntityInstance instance, List<EntityInstance> targets)
    {
        if (containment)
        {
            throw new IllegalStateException("The targets of the containment relationship '" + name + "' are its child instances");
        }
        for (EntityInstance target : targets != null ? targets : new ArrayList<EntityInstance>())
        {
            if (target.getEntity() != targetEntity)
            {
                throw new IllegalArgumentException("Instance " + target + " is not an instance of '" + targetEntity.getName() + "'");
            }
        }
        if (targets == null)
        {
            instance.getRelationshipTargets().remove(name);
        }
        else
        {
            instance.getRelationshipTargets().put(name, new ArrayList<EntityInstance>(targets));
        }
    }

    @Override
    public String toString()
    {
        return sourceEntity.getName() + "." + name;
    }
    /* ADDED-BY-005: members the web interview library calls */
    /** The entity the relationship belongs to: its source. */
    public Entity getEntity()
    {
        return sourceEntity;
    }

    public boolean hasPublicName()
    {
        return true;
    }
}
