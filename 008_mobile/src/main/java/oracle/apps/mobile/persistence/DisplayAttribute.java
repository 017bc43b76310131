/*
 * A mutable bean of five string properties with no defaults or checks; each getter returns null
 * until its setter runs. TypeLibrary indexes a type's attributes by importance before handing them
 * to the offline cache, so two attributes sharing an importance keep only the later one.
 */
package oracle.apps.mobile.persistence;

/**
 * An attribute shown for a type in lists, with its display type, importance and the text around its value.
 */
public class DisplayAttribute {
  private String attributeName;
  private String displayType;
  private String importance;
  private String prefix;
  private String suffix;

  public String getAttributeName() {
    return attributeName;
  }

  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  public String getDisplayType() {
    return displayType;
  }

  public void setDisplayType(String displayType) {
    this.displayType = displayType;
  }

  public String getImportance() {
    return importance;
  }

  public void setImportance(String importance) {
    this.importance = importance;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }
}
