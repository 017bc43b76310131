// Stand-in for the mobile container's string helpers (oracle.adfmf.util.Utility), its application and
// performance loggers, its storage locations and its file helpers.
package oracle.adfmf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import oracle.adfmf.host.Host;

public class Utility {
  public static final Logger ApplicationLogger = Logger.getLogger("oracle.adfmf.application");
  public static final Logger PerformanceMonitorCaptured = Logger.getLogger("oracle.adfmf.performance");

  /** The container's storage folders, under the storage root of the container settings. */
  public static class StorageLocations {
    private String folder(String name) {
      File dir = new File(Host.getStorageRoot(), name);
      dir.mkdirs();
      return dir.getPath();
    }

    /** The application's unpacked folder (holds .adf/META-INF and FARs). */
    public String getActiveDirectory() {
      return folder("app");
    }

    public String getLogFileLocation() {
      return folder("logs") + File.separator + "application.log";
    }

    public String getTemporaryDirectory() {
      return folder("tmp");
    }
  }

  public static StorageLocations getStorageLocations() {
    return new StorageLocations();
  }

  /** A file's content, or null when the file is absent. */
  public static InputStream getResourceAsStreamFromDisk(String path) throws IOException {
    File file = new File(path);
    return file.isFile() ? new FileInputStream(file) : null;
  }

  public static String ensureTrailingForwardSlash(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  public static void copy(File from, File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static boolean delete(File file) {
    return file.delete();
  }

  /** True when the text holds at least one character. */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
