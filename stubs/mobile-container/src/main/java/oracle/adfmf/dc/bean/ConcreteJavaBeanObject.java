// Stand-in for the mobile container's wrapper of a bean result (e.g. of a method binding).
package oracle.adfmf.dc.bean;

import org.json.JSONObject;

public class ConcreteJavaBeanObject {
  private final Object instance;

  public ConcreteJavaBeanObject(Object instance) {
    this.instance = instance;
  }

  public Object getInstance() {
    return instance;
  }

  public Object getAttribute(int index) {
    if (instance instanceof Boolean) {
      return instance;
    }
    JSONObject json = new JSONObject(instance);
    return json.get(json.keySet().toArray(new String[0])[index]);
  }
}
