/*
 * Common base of the property kinds; holds only the name, which never changes.
 */
package com.oracle.determinations.connector.core.integration.mapping;

public abstract class OperationProperty {
  
  private final String name;

  public OperationProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
