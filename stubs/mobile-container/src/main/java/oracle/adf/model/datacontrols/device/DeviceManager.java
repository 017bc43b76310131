// Stand-in for the mobile container's device manager. The OS is the app descriptor's device.os; the other
// device properties (and the OS when the descriptor has none) come from system properties "mobile.device.<name>"
// (os, model, name, platform, version, screenWidth, screenHeight, screenDpi, screenScaleFactor,
// screenDiagonalSize, networkStatus, latitude, longitude); device actions (email, camera, file display) are
// recorded (Host.record) and logged.
package oracle.adf.model.datacontrols.device;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.host.Host;

public class DeviceManager {
  private static String property(String name, String defaultValue) {
    return System.getProperty("mobile.device." + name, defaultValue);
  }

  /** The OS the app descriptor gives the device (#{deviceScope.device.os}), else the system property. */
  public String getOs() {
    Object os = AdfmfJavaUtilities.getELValue("#{deviceScope.device.os}");
    return os != null ? os.toString() : property("os", "Android");
  }

  public String getModel() {
    return property("model", "stand-in");
  }

  public String getName() {
    return property("name", "stand-in");
  }

  public String getPlatform() {
    return property("platform", getOs());
  }

  public String getVersion() {
    return property("version", "1.0");
  }

  public String getPhonegap() {
    return property("phonegap", "");
  }

  public String getNetworkStatus() {
    return property("networkStatus", "wifi");
  }

  public int getScreenWidth() {
    return Integer.parseInt(property("screenWidth", "1024"));
  }

  public int getScreenHeight() {
    return Integer.parseInt(property("screenHeight", "768"));
  }

  public int getAvailableScreenWidth() {
    return getScreenWidth();
  }

  public int getAvailableScreenHeight() {
    return getScreenHeight();
  }

  public int getScreenDpi() {
    return Integer.parseInt(property("screenDpi", "160"));
  }

  public float getScreenScaleFactor() {
    return Float.parseFloat(property("screenScaleFactor", "1"));
  }

  public double getScreenDiagonalSize() {
    return Double.parseDouble(property("screenDiagonalSize", "10"));
  }

  public boolean hasCamera() {
    // This is always false, whereas the container's DeviceManager reports whether the device has a
    // camera.
    return false;
  }

  public boolean hasFileAccess() {
    return true;
  }

  public boolean hasGeolocation() {
    return System.getProperty("mobile.device.latitude") != null;
  }

  public boolean hasLocalStorage() {
    return true;
  }

  public Location getCurrentPosition(int maximumAge, boolean enableHighAccuracy) {
    return getCurrentPosition(maximumAge, 0, enableHighAccuracy);
  }

  public Location getCurrentPosition(int maximumAge, int timeout, boolean enableHighAccuracy) {
    // This ignores maximumAge, timeout and enableHighAccuracy, and a missing latitude or longitude
    // gives 0, whereas the container's DeviceManager asks the device for a position within these
    // limits.
    return new Location(Double.parseDouble(property("latitude", "0")), Double.parseDouble(property("longitude", "0")));
  }

  public void sendEmail(String to, String cc, String subject, String body, String bcc, String attachments,
                        String mimeTypes) {
    Host.record(Host.describe("sendEmail", to, cc, subject, body, bcc, attachments, mimeTypes));
  }

  /** The device camera is absent: returns null after recording the request. */
  public String getPicture(int quality, int destinationType, int sourceType, boolean allowEdit, int encodingType,
                           int targetWidth, int targetHeight) {
    Host.record(Host.describe("getPicture", quality, destinationType, sourceType, allowEdit));
    return null;
  }

  public void displayFile(String url, String header) {
    Host.record(Host.describe("displayFile", url, header));
  }
}
