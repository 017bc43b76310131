/*
 * Describes one mapped relationship of a source entity: the rulebase relationship id, its link
 * name, and the target entity id and table. The target EntityMapping is not stored. Each call
 * looks it up by id through the source's adapter mapping. getRelationshipForMapping resolves the
 * rulebase Relationship from the source entity and throws MappingException if it is absent.
 */
package com.oracle.determinations.connector.core.mapping;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;

public final class RelationshipMapping
{
    private final EntityMapping sourceEntityMapping;
    private final String targetTableName;
    private final String targetEntityId;
    private final String linkName;
    private final String relId;

    RelationshipMapping(EntityMapping sourceEntityMapping, String relId, String linkName, String targetEntityId,
                        String targetTableName)
    {
        this.linkName = linkName;
        this.relId = relId;
        this.targetTableName = targetTableName;
        this.targetEntityId = targetEntityId;
        this.sourceEntityMapping = sourceEntityMapping;
    }

    public EntityMapping getSourceMapping()
    {
        return sourceEntityMapping;
    }

    public EntityMapping getTargetEntityMapping()
    {
        // Returns whatever the adapter mapping's getEntity gives for this id, so the id must match
        // an entity added to the same adapter mapping.
        return sourceEntityMapping.getAdapterMapping().getEntity(targetEntityId);
    }

    public Relationship getRelationshipForMapping(Rulebase rb)
    {
        Relationship rel = (sourceEntityMapping.getEntityForMapping(rb)).getRelationship(getRelationshipId());
        // The message names the link and the source table so the failing mapping entry can be
        // located.
        if (rel == null) throw new MappingException(
            "Relationship '" + relId + "' mapped to link '" + linkName + "' in table '" + sourceEntityMapping.getTableName() +
            "' not exist.");
        return rel;
    }

    public String getTargetTableName()
    {
        return targetTableName;
    }

    public String getTargetEntityId()
    {
        return targetEntityId;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getRelationshipId()
    {
        return relId;
    }

}
