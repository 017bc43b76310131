/*
 * Describes one relationship between metadata classes: the cardinality, key attributes and key
 * type of each end, its name and navigability, and the name of the other class. setNamespace
 * decides whether the namespace is custom. getOtherClassName then prefixes the other class name
 * with that custom namespace. Because of this, the returned name depends on whether setNamespace
 * was called, but not on the order in which it and setOtherClassName are called.
 */
package com.oracle.determinations.hub.rightnow;

public class MetaDataRelationship {
  private String cardinality;
  private String keyAttrbutes;
  private String keyType;
  private String name;
  private String navigability;
  private String otherCardinality;
  private String otherKeyAttributes;
  private String otherkeyType;
  private String otherClassName;
  private String namespace;
  /**
   * Stays null until setNamespace receives a namespace that lacks the standard marker. Only then
   * is the other class name qualified.
   */
  private String customNamespace = null;

  public String getCardinality() {
    return this.cardinality;
  }

  public void setCardinality(String cardinality) {
    this.cardinality = cardinality;
  }

  public String getKeyAttrbutes() {
    return this.keyAttrbutes;
  }

  public void setKeyAttrbutes(String keyAttrbutes) {
    this.keyAttrbutes = keyAttrbutes;
  }

  public String getKeyType() {
    return this.keyType;
  }

  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNavigability() {
    return this.navigability;
  }

  public void setNavigability(String navigability) {
    this.navigability = navigability;
  }

  public String getOtherCardinality() {
    return this.otherCardinality;
  }

  public void setOtherCardinality(String otherCardinality) {
    this.otherCardinality = otherCardinality;
  }

  public String getOtherKeyAttributes() {
    return this.otherKeyAttributes;
  }

  public void setOtherKeyAttributes(String otherKeyAttributes) {
    this.otherKeyAttributes = otherKeyAttributes;
  }

  public String getOtherkeyType() {
    return this.otherkeyType;
  }

  public void setOtherkeyType(String otherkeyType) {
    this.otherkeyType = otherkeyType;
  }

  /**
   * Without a custom namespace this returns the stored name unchanged. With one, it joins them
   * with a dot, so the namespace "CO" and the class "Order" give "CO.Order".
   */
  public String getOtherClassName() {
    if (this.customNamespace == null) {
      return this.otherClassName;
    }
    return this.customNamespace + "." + this.otherClassName;
  }

  public void setOtherClassName(String otherClassName) {
    this.otherClassName = otherClassName;
  }

  public String getNamespace() {
    return this.namespace;
  }

  /**
   * Always stores the namespace itself. A null argument throws NullPointerException at the
   * contains check.
   */
  public void setNamespace(String namespace) {
    this.namespace = namespace;
    // Namespaces outside the standard RightNow objects qualify the other class name
    if (!namespace.contains("objects.ws.rightnow.com"))
      this.customNamespace = namespace;
  }
}
