// Stand-in for the mobile container's row iterator over a data-control collection.
package oracle.adfmf.bindings.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.el.BeanELResolver;

import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

public class BasicIterator {
  private final Supplier<List<?>> source;
  private final String keyAttribute;
  private int currentIndex;

  /** An iterator over rows; a row's key is its keyAttribute value (a map's entry or a bean's property). */
  public BasicIterator(List<?> rows, String keyAttribute) {
    List<Object> copy = new ArrayList<Object>(rows);
    this.source = () -> copy;
    this.keyAttribute = keyAttribute;
  }

  /** An iterator over a data-control collection: the rows are read from the source at each use. */
  public BasicIterator(Supplier<List<?>> source, String keyAttribute) {
    this.source = source;
    this.keyAttribute = keyAttribute;
  }

  private List<?> rows() {
    return source.get();
  }

  public Object first() {
    currentIndex = 0;
    return currentRow();
  }

  public boolean hasNext() {
    return currentIndex + 1 < rows().size();
  }

  public boolean hasPrevious() {
    return currentIndex > 0;
  }

  public Object next() {
    if (!hasNext()) {
      return null;
    }
    return rows().get(++currentIndex);
  }

  public Object previous() {
    if (!hasPrevious()) {
      return null;
    }
    return rows().get(--currentIndex);
  }

  /** The rows not yet delivered; the stand-in holds every row, so none are left. */
  public Object[] nextSet() {
    return new Object[0];
  }

  public int getTotalRowCount() {
    return rows().size();
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  /** A row's keyAttribute value; a row without one (a new row) goes by its provider key (its getKey()), as the app's rowKey. */
  private String keyOf(Object row) {
    Object key = row == null || keyAttribute == null ? null : valueOf(row, keyAttribute);
    try {
      key = key != null || row == null ? key : row.getClass().getMethod("getKey").invoke(row);
    } catch (ReflectiveOperationException e) {
      key = null;
    }
    return key == null ? null : key.toString();
  }

  public String getCurrentRowKey() {
    Object row = currentRow();
    return row == null ? null : keyOf(row);
  }

  public int getIndexFromKey(String key) {
    List<?> rows = rows();
    for (int i = 0; i < rows.size(); i++) {
      if (key != null && key.equals(keyOf(rows.get(i)))) {
        return i;
      }
    }
    return -1;
  }

  public void setCurrentRowWithKey(String key) {
    int index = getIndexFromKey(key);
    if (index >= 0) {
      currentIndex = index;
    }
  }

  public Object[] getKeys() {
    List<?> rows = rows();
    Object[] keys = new Object[rows.size()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = keyOf(rows.get(i));
    }
    return keys;
  }

  public Object getAttributeValue(String name) {
    Object row = currentRow();
    return row == null ? null : valueOf(row, name);
  }

  /** An attribute of a row: a map's entry, or the property of a bean row (a data control's list of beans). */
  private static Object valueOf(Object row, String name) {
    return row instanceof Map ? ((Map<?, ?>) row).get(name) :
           new BeanELResolver().getValue(AdfmfJavaUtilities.getELContext(), row, name);
  }

  public ConcreteJavaMapObject getCurrentRow() {
    Object row = currentRow();
    return row == null ? null : new ConcreteJavaMapObject(row);
  }

  /** The row at the current index (null past the end). */
  public Object currentRow() {
    List<?> rows = rows();
    return currentIndex < rows.size() ? rows.get(currentIndex) : null;
  }

  public void refresh(boolean b) {
  }
}
