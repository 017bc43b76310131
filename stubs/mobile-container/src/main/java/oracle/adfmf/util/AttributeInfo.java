// Stand-in for the mobile container's attribute information of a row.
package oracle.adfmf.util;

public class AttributeInfo {
  private final String name;

  public AttributeInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
