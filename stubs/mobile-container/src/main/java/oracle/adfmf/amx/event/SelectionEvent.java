// Stand-in for the mobile container's list selection event.
package oracle.adfmf.amx.event;

public class SelectionEvent {
  private final Object[] oldRowKey;
  private final Object[] newRowKey;

  public SelectionEvent(Object[] oldRowKey, Object[] newRowKey) {
    this.oldRowKey = oldRowKey;
    this.newRowKey = newRowKey;
  }

  public Object[] getOldRowKey() {
    return oldRowKey;
  }

  public Object[] getNewRowKey() {
    return newRowKey;
  }
}
