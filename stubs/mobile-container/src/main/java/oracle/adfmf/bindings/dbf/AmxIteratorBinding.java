// Stand-in for the mobile container's iterator binding (#{bindings.xIterator}).
package oracle.adfmf.bindings.dbf;

import java.util.List;

import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;

public class AmxIteratorBinding {
  private final BasicIterator iterator;

  public AmxIteratorBinding(List<?> rows, String keyAttribute) {
    this.iterator = new BasicIterator(rows, keyAttribute);
  }

  public BasicIterator getIterator() {
    return iterator;
  }

  public ConcreteJavaMapObject getCurrentRow() {
    return iterator.getCurrentRow();
  }
}
