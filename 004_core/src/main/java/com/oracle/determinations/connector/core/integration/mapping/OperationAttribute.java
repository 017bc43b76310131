/*
 * An immutable leaf of an operation model tree: besides the name kept by OperationProperty, it
 * holds the id and type name of the attribute it maps to.
 */
package com.oracle.determinations.connector.core.integration.mapping;

/**
 * An attribute of an operation model entity: the attribute it maps to and its type name.
 */
public class OperationAttribute extends OperationProperty {

  private final String attributeId;
  private final String attributeType;

  public OperationAttribute(String name, String attributeId, String attributeType) {
    super(name);
    this.attributeId = attributeId;
    this.attributeType = attributeType;
  }

  public String getAttributeId() {
    return attributeId;
  }

  public String getAttributeType() {
    return attributeType;
  }
}
