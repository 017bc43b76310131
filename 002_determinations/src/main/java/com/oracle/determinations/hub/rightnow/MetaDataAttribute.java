/*
 * Mutable bean describing one attribute of a metadata class: its types, description, naming, flags
 * and maximum length. Instances are filled by setters and added to a MetaDataClass, whose
 * getInformation prints most of these values. Nothing here checks or links the values, and the
 * boolean getters keep the get prefix even for the is-named fields.
 */
package com.oracle.determinations.hub.rightnow;

public class MetaDataAttribute {
  private String dataType;
  /**
   * Like every boolean field here, this is false until its setter is called.
   */
  private boolean isDeprecated;
  private String description;
  private String name;
  private String label;
  private boolean isNullable;
  private boolean canCreate;
  private boolean canDestroy;
  private boolean canGet;
  private boolean canUpdate;
  private boolean usedAsName;
  /**
   * Stays 0 until setMaxLength is called, and the report then prints "Max Length    : 0".
   */
  private int maxLength;
  /**
   * Kept separately from dataType, and the report prints both on adjacent lines.
   */
  private String dataTypeName;
  /**
   * Exposed through getIsRequired/setIsRequired, unlike the other flags, which drop the "is" in
   * their accessor names.
   */
  private boolean isRequired;

  public String getDataType() {
    return this.dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public boolean getDeprecated() {
    return this.isDeprecated;
  }

  public void setDeprecated(boolean isDeprecated) {
    this.isDeprecated = isDeprecated;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLabel(String labelName) {
    this.label = labelName;
  }

  public String getLabel() {
    return this.label;
  }

  public boolean getNullable() {
    return this.isNullable;
  }

  public void setNullable(boolean isNullable) {
    this.isNullable = isNullable;
  }

  public boolean getCanCreate() {
    return this.canCreate;
  }

  public void setCanCreate(boolean canCreate) {
    this.canCreate = canCreate;
  }

  public boolean getCanDestroy() {
    return this.canDestroy;
  }

  public void setCanDestroy(boolean canDestroy) {
    this.canDestroy = canDestroy;
  }

  public boolean getCanGet() {
    return this.canGet;
  }

  public void setCanGet(boolean canGet) {
    this.canGet = canGet;
  }

  public boolean getCanUpdate() {
    return this.canUpdate;
  }

  public void setCanUpdate(boolean canUpdate) {
    this.canUpdate = canUpdate;
  }

  public boolean getUsedAsName() {
    return this.usedAsName;
  }

  public void setUsedAsName(boolean usedAsName) {
    this.usedAsName = usedAsName;
  }

  public int getMaxLength() {
    return this.maxLength;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public String getDataTypeName() {
    return this.dataTypeName;
  }

  public void setDataTypeName(String dataTypeName) {
    this.dataTypeName = dataTypeName;
  }

  public boolean getIsRequired() {
    return this.isRequired;
  }

  public void setIsRequired(boolean isRequired) {
    this.isRequired = isRequired;
  }
}
