// Stand-in for the mobile container's bundle factory.
package oracle.adfmf.util;

import java.util.ResourceBundle;

public class BundleFactory {
  public static ResourceBundle getBundle(String name) {
    return XliffResourceBundle.getXliffResourceBundle(name);
  }
}
