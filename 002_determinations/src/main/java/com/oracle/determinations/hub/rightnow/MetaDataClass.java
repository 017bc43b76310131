/*
 * Collects the metadata of one class: its create, destroy, get and update flags, its name,
 * namespace and metadata link, and ordered lists of MetaDataAttribute and MetaDataRelationship.
 * Callers fill it through setters and the add methods, then getInformation renders everything as a
 * fixed-width, human-readable text report. The lists start empty and keep insertion order, which
 * is also the order of the report.
 */
package com.oracle.determinations.hub.rightnow;

import java.util.ArrayList;
import java.util.List;

public class MetaDataClass {
  /**
   * Created empty so that add and size calls never meet null. The getters return these same lists
   * rather than copies, so changes a caller makes through them show up here and in the report.
   */
  private List<MetaDataAttribute> attributes = new ArrayList<>();

  private List<MetaDataRelationship> relationships = new ArrayList<>();
  private boolean canCreate;
  private boolean canDestroy;
  private boolean canGet;
  private boolean canUpdate;
  /**
   * The custom flag and the namespace are stored for callers but are not printed by
   * getInformation.
   */
  private boolean isCustom;
  private String nameSpace;
  private String name;
  private String metaDataLink;

  public void addAttribute(MetaDataAttribute attribute)
  {
    this.attributes.add(attribute);
  }

  public List<MetaDataAttribute> getAttributes()
  {
    return this.attributes;
  }

  public void addRelationship(MetaDataRelationship relationship)
  {
    this.relationships.add(relationship);
  }

  public List<MetaDataRelationship> getRelationships()
  {
    return this.relationships;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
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

  /**
   * Prints the six class-level lines and a blank line. It adds the Attributes and Relationships
   * sections only when their lists are non-empty. Each entry ends with a blank line and each
   * section with one more. For example, a class with one attribute and no relationships gives 7
   * header lines, then the heading, its underline, 13 attribute lines, and two blank lines. Unset
   * string fields print as "null" through string concatenation.
   */
  public String getInformation() {
    StringBuilder sb = new StringBuilder();
    sb.append("Name          : " + getName() + "\n");
    sb.append("Meta Data Link: " + getMetaDataLink() + "\n");
    sb.append("Can Create    : " + getCanCreate() + "\n");
    sb.append("Can Destroy   : " + getCanDestroy() + "\n");
    sb.append("Can Get       : " + getCanGet() + "\n");
    sb.append("Can Update    : " + getCanUpdate() + "\n");
    sb.append("\n");

    if (this.attributes.size() > 0) {
      sb.append("Attributes\n");
      sb.append("----------\n");
      for (int i = 0; i < this.attributes.size(); i++) {
        MetaDataAttribute v = this.attributes.get(i);
        sb.append("Data Type     : " + v.getDataType() + "\n");
        sb.append("Data Type Name: " + v.getDataTypeName() + "\n");
        sb.append("Is Deprecated : " + v.getDeprecated() + "\n");
        sb.append("Description   : " + v.getDescription() + "\n");
        sb.append("Name          : " + v.getName() + "\n");
        sb.append("Label         : " + v.getLabel() + "\n");
        sb.append("Is Nullable   : " + v.getNullable() + "\n");
        sb.append("Can Create    : " + v.getCanCreate() + "\n");
        sb.append("Can Destroy   : " + v.getCanDestroy() + "\n");
        sb.append("Can Get       : " + v.getCanGet() + "\n");
        sb.append("Can Update    : " + v.getCanUpdate() + "\n");
        sb.append("Used as Name  : " + v.getUsedAsName() + "\n");
        sb.append("Max Length    : " + v.getMaxLength() + "\n");
        sb.append("\n");
      }
      sb.append("\n");
    }
    if (this.relationships.size() > 0) {
      sb.append("Relationships\n");
      sb.append("-------------\n");
      for (int i = 0; i < this.relationships.size(); i++) {
        MetaDataRelationship r = this.relationships.get(i);
        sb.append("Cardinality         : " + r.getCardinality() + "\n");
        // Relationship lines use the relationship's getters, so the other class name may carry a
        // custom namespace prefix.
        sb.append("Key Attributes      : " + r.getKeyAttrbutes() + "\n");
        sb.append("Key Type            : " + r.getKeyType() + "\n");
        sb.append("Name                : " + r.getName() + "\n");
        sb.append("Navigability        : " + r.getNavigability() + "\n");
        sb.append("Other Cardinality   : " + r.getOtherCardinality() + "\n");
        sb.append("Other Key Attributes: " + r.getOtherKeyAttributes() + "\n");
        sb.append("Other Key Type      : " + r.getOtherkeyType() + "\n");
        sb.append("Other Class Name    : " + r.getOtherClassName() + "\n");
        sb.append("\n");
      }
      sb.append("\n");
    }
    return sb.toString();
  }

  public String getMetaDataLink() {
    return this.metaDataLink;
  }

  public void setMetaDataLink(String metaDataLink) {
    this.metaDataLink = metaDataLink;
  }

  public boolean getIsCustom() {
    return this.isCustom;
  }

  public void setIsCustom(boolean isCustom) {
    this.isCustom = isCustom;
  }

  public String getNameSpace() {
    return this.nameSpace;
  }

  public void setNameSpace(String nameSpace) {
    this.nameSpace = nameSpace;
  }
}
