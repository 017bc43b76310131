// Stand-in for the mobile container's translation bundles: a properties bundle of that name on the class path,
// else a bundle that shows each key as its own text.
package oracle.adfmf.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XliffResourceBundle extends ResourceBundle {
  private final ResourceBundle delegate;

  private XliffResourceBundle(ResourceBundle delegate) {
    this.delegate = delegate;
  }

  public static XliffResourceBundle getXliffResourceBundle(String name) {
    try {
      return new XliffResourceBundle(ResourceBundle.getBundle(name));
    } catch (MissingResourceException e) {
      return new XliffResourceBundle(null);
    }
  }

  @Override
  protected Object handleGetObject(String key) {
    if (delegate != null && delegate.containsKey(key)) {
      return delegate.getObject(key);
    }
    // A key the bundle lacks also comes back as itself, so getString never throws
    // MissingResourceException here, as a plain ResourceBundle would.
    return key;
  }

  @Override
  public Enumeration<String> getKeys() {
    return delegate == null ? Collections.<String>emptyEnumeration() : delegate.getKeys();
  }
}
