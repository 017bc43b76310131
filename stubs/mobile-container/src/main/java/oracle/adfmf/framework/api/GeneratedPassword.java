// Stand-in for the mobile container's password store: passwords kept in memory for the run.
package oracle.adfmf.framework.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeneratedPassword {
  private static final Map<String, char[]> passwords = new ConcurrentHashMap<>();

  public static void setPassword(String id, String password) {
    passwords.put(id, password.toCharArray());
  }

  public static char[] getPassword(String id) {
    char[] password = passwords.get(id);
    return password == null ? null : password.clone();
  }
}
