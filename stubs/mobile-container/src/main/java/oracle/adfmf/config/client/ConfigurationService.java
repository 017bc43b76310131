// Stand-in for the mobile container's configuration service (delivers new versions of the app's
// configuration). Plain: the delivery "root" names a folder on this machine whose sub-folders are the
// versions (names sorted, the last is the latest) and whose "sandboxes" sub-folder lists the sandboxes.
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
    return folders(root());
  }

  public String getLatestVersion() {
    String[] versions = getAvailableVersions();
    return versions.length == 0 ? null : versions[versions.length - 1];
  }

  public String getActiveVersion() {
    return activeVersion;
  }

  public String[] getSandboxes() {
    File root = root();
    return folders(root == null ? null : new File(root, "sandboxes"));
  }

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
      listener.updateProgress(deliveryMechanism, "activating " + target, 100f);
    }
    activeVersion = target;
    return true;
  }

  public void deactivateVersion() {
    activeVersion = null;
  }

  public void deleteVersion(String version) {
    if (version != null && version.equals(activeVersion)) {
      activeVersion = null;
    }
  }
}
