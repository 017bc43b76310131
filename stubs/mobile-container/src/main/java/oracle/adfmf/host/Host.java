// Stand-in for the mobile container host: its state (storage roots, named connections, current feature,
// data controls and managed beans) and the record of calls that a real container would render.
package oracle.adfmf.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container state shared by the host stand-in classes.
 * Settings come from the properties file named by the system property {@code mobile.container.settings}
 * (or the environment variable {@code MOBILE_CONTAINER_SETTINGS}):
 * {@code storage.root=<dir>}, {@code feature.id=<id>}, {@code features=<id>,<id>...},
 * {@code connection.<name>=<base url>}, {@code network.connected=true|false}.
 */
public final class Host {
  private static final Logger LOG = Logger.getLogger("oracle.adfmf.host");

  private static final Map<String, String> connections = new ConcurrentHashMap<>();
  /** The endpoints each connection had before it was overridden. */
  private static final Map<String, List<String>> earlierConnections = new ConcurrentHashMap<>();
  private static final Map<String, Object> dataControls = new ConcurrentHashMap<>();
  /** Feature id -> the data controls made for it when it was first shown after the start. */
  private static final Map<String, Map<String, Object>> featureDataControls = new ConcurrentHashMap<>();
  private static final Map<String, Object> beans = new ConcurrentHashMap<>();
  private static final List<String> record = Collections.synchronizedList(new ArrayList<String>());
  private static volatile String storageRoot;
  private static volatile String featureId = "default";
  private static volatile boolean settingsLoaded;
  private static volatile boolean networkConnected = true;
  private static final List<String> features = Collections.synchronizedList(new ArrayList<String>());
  private static final Map<String, String> featureIcons = new ConcurrentHashMap<>();

  private Host() {
  }

  /** Reads the settings file once; explicit calls to the setters win over it. */
  public static synchronized void loadSettings() {
    if (settingsLoaded) {
      return;
    }
    settingsLoaded = true;
    String path = System.getProperty("mobile.container.settings", System.getenv("MOBILE_CONTAINER_SETTINGS"));
    if (path != null && new File(path).isFile()) {
      loadSettings(path);
    }
  }

  public static synchronized void loadSettings(String path) {
    settingsLoaded = true;
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("cannot read container settings " + path, e);
    }
    for (String key : p.stringPropertyNames()) {
      String value = p.getProperty(key).trim();
      if (key.startsWith("connection.")) {
        connections.put(key.substring("connection.".length()), value);
      } else if (key.equals("storage.root")) {
        storageRoot = value;
      } else if (key.equals("feature.id")) {
        featureId = value;
      } else if (key.equals("network.connected")) {
        networkConnected = Boolean.parseBoolean(value);
      } else if (key.equals("features")) {
        features.clear();
        for (String id : value.split(",")) {
          if (!id.trim().isEmpty()) {
            features.add(id.trim());
          }
        }
      }
    }
  }

  public static String getStorageRoot() {
    loadSettings();
    if (storageRoot == null) {
      storageRoot = System.getProperty("mobile.container.root",
                                       new File(System.getProperty("java.io.tmpdir"), "mobile-container").getPath());
    }
    new File(storageRoot).mkdirs();
    return storageRoot;
  }

  public static void setStorageRoot(String root) {
    storageRoot = root;
  }

  public static void setConnection(String name, String url) {
    String earlier = connections.put(name, url);
    if (earlier != null && !earlier.equals(url)) {
      earlierConnections.computeIfAbsent(name, k -> new CopyOnWriteArrayList<String>()).add(earlier);
    }
  }

  /**
   * Where a request of a connection goes: a URL on the host of an endpoint the connection had before
   * an override goes to the same path on the host of its current endpoint.
   */
  public static String routeThroughConnection(String name, String url) {
    String current = name == null || url == null ? null : getConnection(name);
    if (current == null || origin(url).equals(origin(current))) {
      return url;
    }
    for (String earlier : earlierConnections.getOrDefault(name, Collections.<String>emptyList())) {
      if (origin(earlier).equals(origin(url))) {
        return origin(current) + url.substring(origin(url).length());
      }
    }
    return url;
  }

  /** Scheme, host and port of a URL. */
  private static String origin(String url) {
    int slash = url.indexOf('/', url.indexOf("//") + 2);
    return slash < 0 ? url : url.substring(0, slash);
  }

  public static String getConnection(String name) {
    loadSettings();
    return connections.get(name);
  }

  public static String getFeatureId() {
    loadSettings();
    return featureId;
  }

  public static void setFeatureId(String id) {
    featureId = id;
  }

  /** The application's feature ids, in springboard order. */
  public static List<String> getFeatures() {
    loadSettings();
    synchronized (features) {
      return new ArrayList<String>(features);
    }
  }

  public static void setFeatures(List<String> ids) {
    features.clear();
    features.addAll(ids);
  }

  /** A feature's springboard icon: a path under the active directory (the descriptor's feature icon). */
  public static void setFeatureIcon(String featureId, String iconPath) {
    featureIcons.put(featureId, iconPath);
  }

  public static String getFeatureIcon(String featureId) {
    return featureIcons.get(featureId);
  }

  /** Whether the device has a network connection (what the container reports to checkConnection). */
  public static boolean isNetworkConnected() {
    loadSettings();
    return networkConnected;
  }

  public static void setNetworkConnected(boolean connected) {
    networkConnected = connected;
  }

  public static void registerDataControl(String name, Object dataControl) {
    dataControls.put(name, dataControl);
  }

  /** A feature's own instance of a data control (made when the feature was first shown). */
  public static void registerDataControl(String featureId, String name, Object dataControl) {
    featureDataControls.computeIfAbsent(featureId, id -> new ConcurrentHashMap<String, Object>()).put(name, dataControl);
  }

  /** The data control of a name: the feature on screen's own instance, else the one made at the start. */
  public static Object getDataControl(String name) {
    Map<String, Object> own = featureDataControls.get(getFeatureId());
    Object dataControl = own == null ? null : own.get(name);
    return dataControl != null ? dataControl : dataControls.get(name);
  }

  public static void registerBean(String name, Object bean) {
    beans.put(name, bean);
  }

  public static Map<String, Object> getBeans() {
    return beans;
  }

  /** Records a call the container would render (JavaScript, navigation, device) and logs it. */
  public static void record(String what) {
    record.add(what);
    LOG.log(Level.INFO, what);
  }

  public static List<String> getRecord() {
    synchronized (record) {
      return new ArrayList<String>(record);
    }
  }

  public static void clearRecord() {
    record.clear();
  }

  public static String join(Object[] args) {
    StringBuilder sb = new StringBuilder();
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(args[i]);
      }
    }
    return sb.toString();
  }

  public static String describe(String call, Object... args) {
    return call + "(" + join(args) + ")";
  }
}
