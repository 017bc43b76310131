// Stand-in for the mobile container's choice-list item (value and label).
package oracle.adfmf.javax.faces.model;

public class SelectItem {
  private Object value;
  private String label;

  public SelectItem() {
  }

  public SelectItem(Object value, String label) {
    this.value = value;
    this.label = label;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
