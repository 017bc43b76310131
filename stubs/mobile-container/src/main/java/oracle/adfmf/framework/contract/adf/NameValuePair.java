// Stand-in for the mobile container's name/value pair returned by Model.getValue.
package oracle.adfmf.framework.contract.adf;

public class NameValuePair {
  private final String name;
  private final String value;

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
