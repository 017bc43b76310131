// Stand-in for the mobile container's wrapper of a map-based (or bean) data-control row.
package oracle.adfmf.dc.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.adfmf.util.AttributeInfo;

import org.json.JSONObject;

public class ConcreteJavaMapObject {
  private final Object instance;

  public ConcreteJavaMapObject(Object instance) {
    this.instance = instance;
  }

  public Object getInstance() {
    return instance;
  }

  private Map<String, Object> map() {
    return instance instanceof Map ? (Map<String, Object>) instance : null;
  }

  private List<String> names() {
    return map() == null ? new ArrayList<String>() : new ArrayList<String>(map().keySet());
  }

  public Object getAttribute(String name) {
    return map() == null ? null : map().get(name);
  }

  public Object getAttribute(int index) {
    return getAttribute(names().get(index));
  }

  public void setAttribute(String name, Object value) {
    if (map() != null) {
      map().put(name, value);
    }
  }

  public int getAttributeCount() {
    return names().size();
  }

  public AttributeInfo getAttributeInfo(int index) {
    return new AttributeInfo(names().get(index));
  }

  public Object toJSON() {
    return map() == null ? new JSONObject(instance) : new JSONObject(map());
  }
}
