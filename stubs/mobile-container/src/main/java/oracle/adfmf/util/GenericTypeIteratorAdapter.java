// Stand-in for the mobile container's iterator over generic rows.
package oracle.adfmf.util;

import java.util.List;

import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;

public class GenericTypeIteratorAdapter {
  private final BasicIterator iterator;

  public GenericTypeIteratorAdapter(List<?> rows) {
    this.iterator = new BasicIterator(rows, null);
  }

  public Object first() {
    return iterator.first();
  }

  public Object next() {
    return iterator.next();
  }

  public int getTotalRowCount() {
    return iterator.getTotalRowCount();
  }

  public ConcreteJavaMapObject getCurrentRow() {
    return iterator.getCurrentRow();
  }
}
