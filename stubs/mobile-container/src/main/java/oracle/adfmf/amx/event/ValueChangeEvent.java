// Stand-in for the mobile container's UI value-change event.
package oracle.adfmf.amx.event;

public class ValueChangeEvent {
  private final Object oldValue;
  private final Object newValue;

  public ValueChangeEvent(Object oldValue, Object newValue) {
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
