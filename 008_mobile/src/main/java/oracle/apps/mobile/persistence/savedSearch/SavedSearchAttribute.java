/*
 * Plain mutable bean holding the four strings of one saved-search condition. No field is checked
 * or defaulted, so an unset one reads back as null.
 */
package oracle.apps.mobile.persistence.savedSearch;

/**
 * One condition of a saved search: attribute name, operator, value, and the finder attribute it maps to.
 */
public class SavedSearchAttribute {
  private String name;
  private String operator;
  private String value;
  /**
   * Stored independently of name; nothing here ties the two together or requires this one to be
   * set.
   */
  private String finderAttribute;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getFinderAttribute() {
    return finderAttribute;
  }

  public void setFinderAttribute(String finderAttribute) {
    this.finderAttribute = finderAttribute;
  }
}
