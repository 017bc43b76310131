/*
 * An immutable inner node of an operation model tree. Besides its name it keeps the mapped entity
 * id, the name and id of the containment relationship that holds it, and its child properties,
 * which may themselves be entities, so a request or response forms a tree under a single root
 * entity.
 */
package com.oracle.determinations.connector.core.integration.mapping;

import java.util.List;

/**
 * An entity of an operation model: the entity it maps to, the containment relationship that holds it
 * in its parent, and its properties (attributes, contained entities and references).
 */
public class OperationEntity extends OperationProperty {

  private final String entityId;
  private final String containmentRelationshipName;
  private final String containmentRelationshipId;
  private final List<OperationProperty> properties;

  public OperationEntity(String name,
                         String entityId,
                         String containmentRelationshipName,
                         String containmentRelationshipId,
                         List<OperationProperty> properties) {
    super(name);
    this.entityId = entityId;
    this.containmentRelationshipName = containmentRelationshipName;
    this.containmentRelationshipId = containmentRelationshipId;
    // The list is stored as passed, not copied, and getProperties returns that same list, so later
    // changes by the caller show through.
    this.properties = properties;
  }

  public String getEntityId() {
    return entityId;
  }

  public String getContainmentRelationshipName() {
    return containmentRelationshipName;
  }

  public String getContainmentRelationshipId() {
    return containmentRelationshipId;
  }

  public List<OperationProperty> getProperties() {
    return properties;
  }
}
