// Stand-in for the mobile container's iterator binding (#{bindings.xIterator}).
package oracle.adfmf.bindings.dbf;

import java.util.List;
import java.util.function.Supplier;

import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;

public class AmxIteratorBinding {
  private final BasicIterator iterator;

  /** The iterator binding of a page: over its data-control collection, read anew at each use. */
  public AmxIteratorBinding(Supplier<List<?>> source, String keyAttribute) {
    this.iterator = new BasicIterator(source, keyAttribute);
  }

  public BasicIterator getIterator() {
    return iterator;
  }

  public ConcreteJavaMapObject getCurrentRow() {
    return iterator.getCurrentRow();
  }
}
