// Stand-in for the mobile container's keeping of an app's preferences across its starts, as a device
// keeps them: a value the app sets under preferenceScope (text, a boolean or a number) is written to
// preferences.properties under the storage root, and the launcher reads them back at the next start
// (after the descriptor's values, before the container settings file's). An EL resolver that sees the
// writes and leaves them to the map resolver.
package oracle.adfmf.host;

import java.beans.FeatureDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELResolver;

import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.host.launcher.AppDescriptor;

public class Preferences extends ELResolver {
  private static final String FILE = "preferences.properties";

  /** The values kept on this storage root, by dotted name (e.g. application.hub.url), in their types. */
  public static synchronized Map<String, Object> stored() {
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    Properties kept = read();
    for (String name : kept.stringPropertyNames()) {
      String value = kept.getProperty(name);
      int colon = value.indexOf(':');
      values.put(name, AppDescriptor.convert(value.substring(colon + 1), value.substring(0, colon)));
    }
    return values;
  }

  private static synchronized void keep(String name, Object value) {
    Properties kept = read();
    if (value == null) {
      kept.remove(name);
    } else {
      String type = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" :
                    value instanceof Long ? "long" : value instanceof Double ? "double" : "string";
      kept.setProperty(name, type + ":" + value);
    }
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file()), StandardCharsets.UTF_8)) {
      kept.store(out, "preferences the app set");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Properties read() {
    Properties kept = new Properties();
    if (file().isFile()) {
      try (Reader in = new InputStreamReader(new FileInputStream(file()), StandardCharsets.UTF_8)) {
        kept.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return kept;
  }

  private static File file() {
    return new File(Host.getStorageRoot(), FILE);
  }

  /** The dotted name of a map within preferenceScope (ending in '.'), or null when it is not one of them. */
  private static String path(Map<?, ?> map, Object base, String prefix) {
    List<Map.Entry<?, ?>> entries;
    synchronized (map) {
      entries = new ArrayList<Map.Entry<?, ?>>(map.entrySet());
    }
    for (Map.Entry<?, ?> entry : entries) {
      if (entry.getValue() == base) {
        return prefix + entry.getKey() + ".";
      }
      if (entry.getValue() instanceof Map) {
        String path = path((Map<?, ?>) entry.getValue(), base, prefix + entry.getKey() + ".");
        if (path != null) {
          return path;
        }
      }
    }
    return null;
  }

  @Override
  public void setValue(ELContext context, Object base, Object property, Object value) {
    if (base instanceof Map && property != null &&
        (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer ||
         value instanceof Long || value instanceof Double)) {
      String path = path(MafElContext.getScope("preferenceScope"), base, "");
      if (path != null) {
        keep(path + property, value);
      }
    }
  }

  @Override
  public Object getValue(ELContext context, Object base, Object property) {
    return null;
  }

  @Override
  public Class<?> getType(ELContext context, Object base, Object property) {
    return null;
  }

  @Override
  public boolean isReadOnly(ELContext context, Object base, Object property) {
    return false;
  }

  @Override
  public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
    return null;
  }

  @Override
  public Class<?> getCommonPropertyType(ELContext context, Object base) {
    return null;
  }
}
