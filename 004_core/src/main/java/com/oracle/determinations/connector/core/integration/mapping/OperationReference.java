/*
 * Immutable property linking an entity to another entity through a relationship id, and recording
 * the target entity's name and containment name. OperationParser writes these three values, while
 * the inherited name becomes the property's key in the parent's JSON.
 */
package com.oracle.determinations.connector.core.integration.mapping;

public class OperationReference extends OperationProperty {
  
  private final String relationshipId;
  private final String targetEntityName;
  private final String targetContainmentName;

  public OperationReference(String name, 
                            String relationshipId, 
                            String targetEntityName, 
                            String targetContainmentName) {
    super(name);
    this.relationshipId = relationshipId;
    this.targetEntityName = targetEntityName;
    this.targetContainmentName = targetContainmentName;
  }

  public String getRelationshipId() {
    return relationshipId;
  }

  public String getTargetEntityName() {
    return targetEntityName;
  }

  public String getTargetContainmentName() {
    return targetContainmentName;
  }

}
