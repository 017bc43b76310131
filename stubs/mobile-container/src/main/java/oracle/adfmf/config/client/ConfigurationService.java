// Stand-in for the mobile container's configuration service (delivers new versions of the app's
// configuration). Plain: the delivery "root" names a folder on this machine whose sub-folders are the
// versions (names sorted, the last is the latest) and whose "sandboxes" sub-folder lists the sandboxes.
// A root that is an http(s) URL is a configuration server (stubs/config-server): GET <root>/versions,
// <root>/sandboxes and <root>/versions/<v> (the version's files, staged under <storage>/config/<v>),
// each with ?sandbox=<name> when a sandbox is configured.
package oracle.adfmf.config.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationService {
  private static volatile String activeVersion;
  private final Map<String, String> configuration = new HashMap<>();
  private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();
  private String deliveryMechanism;

  public void setDeliveryMechanism(String mechanism) {
    this.deliveryMechanism = mechanism;
  }

  public void setDeliveryMechanismConfiguration(String key, String value) {
    configuration.put(key, value);
  }

  public void addProgressListener(ProgressListener listener) {
    listeners.add(listener);
  }

  public void removeProgressListener(ProgressListener listener) {
    listeners.remove(listener);
  }

  private File root() {
    String root = configuration.get("root");
    if (root == null) {
      return null;
    }
    if (root.startsWith("file:")) {
      root = root.substring("file:".length());
    }
    File dir = new File(root);
    return dir.isDirectory() ? dir : null;
  }

  private static String[] folders(File dir) {
    if (dir == null || !dir.isDirectory()) {
      return new String[0];
    }
    List<String> names = new ArrayList<>();
    for (File f : dir.listFiles()) {
      if (f.isDirectory() && !f.getName().equals("sandboxes")) {
        names.add(f.getName());
      }
    }
    String[] result = names.toArray(new String[0]);
    Arrays.sort(result);
    return result;
  }

  public String[] getAvailableVersions() {
    if (remote()) {
      return names(fetch("versions"), "versions");
    }
    return folders(root());
  }

  private boolean remote() {
    String root = configuration.get("root");
    return root != null && (root.startsWith("http://") || root.startsWith("https://"));
  }

  /** A JSON answer of the configuration server under the root, for the configured sandbox. */
  private org.json.JSONObject fetch(String path) {
    String sandbox = configuration.get("sandbox");
    String url = configuration.get("root").replaceAll("/+$", "") + "/" + path +
      (sandbox == null || sandbox.isEmpty() ? "" : "?sandbox=" + java.net.URLEncoder.encode(sandbox, java.nio.charset.StandardCharsets.UTF_8));
    try {
      java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
      int status = connection.getResponseCode();
      java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      String body = in == null ? "" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      if (status != 200) {
        throw new oracle.adfmf.framework.exception.AdfException("configuration service " + url + ": " + status + " " + body, "ERROR");
      }
      return new org.json.JSONObject(body);
    } catch (java.io.IOException e) {
      throw new oracle.adfmf.framework.exception.AdfException("configuration service " + url + ": " + e, "ERROR");
    }
  }

  private static String[] names(org.json.JSONObject answer, String key) {
    org.json.JSONArray array = answer.getJSONArray(key);
    String[] result = new String[array.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = array.getString(i);
    }
    return result;
  }

  /** Downloads the files of a version into the storage root's config/<version> folder. */
  private void stage(String version) {
    org.json.JSONObject files = fetch("versions/" + version).getJSONObject("files");
    File dir = new File(oracle.adfmf.host.Host.getStorageRoot(), "config/" + version);
    for (String path : files.keySet()) {
      File file = new File(dir, path);
      file.getParentFile().mkdirs();
      try {
        java.nio.file.Files.write(file.toPath(), files.getString(path).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      } catch (java.io.IOException e) {
        throw new oracle.adfmf.framework.exception.AdfException("cannot stage " + file + ": " + e, "ERROR");
      }
    }
  }

  public String getLatestVersion() {
    String[] versions = getAvailableVersions();
    return versions.length == 0 ? null : versions[versions.length - 1];
  }

  public String getActiveVersion() {
    return activeVersion;
  }

  public String[] getSandboxes() {
    if (remote()) {
      return names(fetch("sandboxes"), "sandboxes");
    }
    File root = root();
    return folders(root == null ? null : new File(root, "sandboxes"));
  }

  /**
   * Both arguments are ignored here, and the answer only compares the latest version name with the
   * active one. The container's service instead uses them to look for changes for that
   * application.
   */
  public boolean isThereAnyNewConfigurationChanges(String applicationId, String applicationVersion) {
    String latest = getLatestVersion();
    return latest != null && !latest.equals(activeVersion);
  }

  /** Activates the given version (null: the latest); true when the active version changed. */
  public boolean stageAndActivateVersion(String version) {
    String target = version == null ? getLatestVersion() : version;
    if (target == null || target.equals(activeVersion)) {
      return false;
    }
    for (ProgressListener listener : listeners) {
      listener.updateProgress(deliveryMechanism, "activating " + target, 50f);
    }
    // Only a remote root downloads anything. For a folder root, activation stages no files and
    // just moves the shared activeVersion, whereas the container's service stages the version's
    // files before it activates them.
    if (remote()) {
      stage(target);
    }
    activeVersion = target;
    // The container reports the end of the whole task with a blank task name.
    for (ProgressListener listener : listeners) {
      listener.updateProgress("", "activated " + target, 100f);
    }
    return true;
  }

  public void deactivateVersion() {
    activeVersion = null;
  }

  /**
   * Here no staged files are removed; the call only clears the active version when it names that
   * version. The container's service removes the version's staged configuration.
   */
  public void deleteVersion(String version) {
    if (version != null && version.equals(activeVersion)) {
      activeVersion = null;
    }
  }
}
