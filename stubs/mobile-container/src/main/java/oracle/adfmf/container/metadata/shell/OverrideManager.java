// Stand-in for the mobile container's launch overrides: system properties "override.<group>.<key>=<value>".
package oracle.adfmf.container.metadata.shell;

import java.util.HashMap;
import java.util.Map;

public class OverrideManager {
  public static Map<String, String> getOverrides(String group) {
    Map<String, String> result = new HashMap<>();
    String prefix = "override." + group + ".";
    for (String name : System.getProperties().stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        result.put(name.substring(prefix.length()), System.getProperty(name));
      }
    }
    return result;
  }
}
