/*
 * Stand-in for the rules engine host: an entity of a rulebase. Plain in-memory model; the global entity
 * has no parent, every other entity is contained in a parent entity through a containment relationship.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Entity
{
    private final Rulebase rulebase;
    private final String name;
    private final Entity parentEntity;
    private final Relationship containingRelationship;
    private final LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
    private final LinkedHashMap<String, Relationship> relationships = new LinkedHashMap<String, Relationship>();
    private final List<Entity> childEntities = new ArrayList<Entity>();
    private final List<UploadGroup> uploadGroups = new ArrayList<UploadGroup>();
    private Attribute identifyingAttribute;
    private boolean inferred;

    /* the global entity */
    Entity(Rulebase rulebase, String name)
    {
        this.rulebase = rulebase;
        this.name = name;
        this.parentEntity = null;
        this.containingRelationship = null;
        rulebase.addEntity(this);
    }

    /**
     * Declares an entity contained in parentEntity through the one-to-many containment relationship
     * containmentRelationshipName.
     */
    public Entity(Entity parentEntity, String name, String containmentRelationshipName)
    {
        this.rulebase = parentEntity.getRulebase();
        this.name = name;
        this.parentEntity = parentEntity;
        rulebase.addEntity(this);
        parentEntity.childEntities.add(this);
        this.containingRelationship = new Relationship(parentEntity, containmentRelationshipName, this,
                RelationshipType.ONE_TO_MANY, containmentRelationshipName, true);
    }

    void addAttribute(Attribute attribute)
    {
        attributes.put(attribute.getName(), attribute);
    }

    void addRelationship(Relationship relationship)
    {
        relationships.put(relationship.getName(), relationship);
    }

    public Rulebase getRulebase()
    {
        return rulebase;
    }

    public String getName()
    {
        return name;
    }

    public boolean isGlobal()
    {
        return parentEntity == null;
    }

    public Entity getParentEntity()
    {
        return parentEntity;
    }

    public Relationship getContainingRelationship()
    {
        return containingRelationship;
    }

    public Attribute getAttribute(String attributeName)
    {
        return attributes.get(attributeName);
    }

    public List<Attribute> getAttributes()
    {
        return new ArrayList<Attribute>(attributes.values());
    }

    public Relationship getRelationship(String relationshipName)
    {
        return relationships.get(relationshipName);
    }

    public List<Relationship> getRelationships()
    {
        return new ArrayList<Relationship>(relationships.values());
    }

    public List<Relationship> getChildContainmentRelationships()
    {
        List<Relationship> result = new ArrayList<Relationship>();
        for (Entity child : childEntities)
        {
            result.add(child.getContainingRelationship());
        }
        return result;
    }

    public List<Entity> getChildEntities()
    {
        return new ArrayList<Entity>(childEntities);
    }

    public List<EntityInstance> getEntityInstances(Session session)
    {
        return session.getEntityInstances(this);
    }

    public Attribute getIdentifyingAttribute()
    {
        return identifyingAttribute;
    }

    public void setIdentifyingAttribute(Attribute identifyingAttribute)
    {
        this.identifyingAttribute = identifyingAttribute;
    }

    /** An inferred entity has its instances created by rules rather than by the user. */
    public boolean isInferred()
    {
        return inferred;
    }

    public void setInferred(boolean inferred)
    {
        this.inferred = inferred;
    }

    public List<UploadGroup> getUploadGroups()
    {
        return new ArrayList<UploadGroup>(uploadGroups);
    }

    void addUploadGroup(UploadGroup group)
    {
        uploadGroups.add(group);
    }

    @Override
    public String toString()
    {
        return name;
    }
    /* ADDED-BY-005: members the web interview library calls */
    private Relationship identifyingRelationship;

    /** The instance of this entity with the given name, or null. */
    public EntityInstance getEntityInstance(Session session, String instanceName)
    {
        for (EntityInstance inst : session.getEntityInstances(this))
        {
            if (inst.getName().equals(instanceName))
            {
                return inst;
            }
        }
        return null;
    }

    public Relationship getIdentifyingRelationship()
    {
        return identifyingRelationship;
    }

    public void setIdentifyingRelationship(Relationship identifyingRelationship)
    {
        this.identifyingRelationship = identifyingRelationship;
    }

    public boolean hasPublicName()
    {
        return true;
    }

    public boolean canLoadExternally()
    {
        return false;
    }
    /* ADDED-BY-005-2: more members the web interview library calls */
    /** The upload group of the entity with that name, or null. */
    public UploadGroup getUploadGroup(String groupName)
    {
        for (UploadGroup group : uploadGroups)
        {
            if (group.getName().equals(groupName))
            {
                return group;
            }
        }
        return null;
    }
}
