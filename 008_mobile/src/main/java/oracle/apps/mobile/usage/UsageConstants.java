/*
 * Reads the device's name, model, platform, OS and OS version once, when the class is initialized,
 * from the single device manager. It also offers the fixed set of action kinds, each with a
 * lowercase string value for usage records.
 */
package oracle.apps.mobile.usage;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

/**
 * Values reported with every usage record: the device, and the kinds of user action.
 */
public class UsageConstants {
  /**
   * Static fields initialize in textual order, so this manager exists before the DEVICE_ fields
   * below call it.
   */
  private static final DeviceManager DEVICE = DeviceManagerFactory.getDeviceManager();

  public static final String DEVICE_NAME = DEVICE.getName();
  public static final String DEVICE_MODEL = DEVICE.getModel();
  public static final String DEVICE_PLATFORM = DEVICE.getPlatform();
  public static final String DEVICE_OS_NAME = DEVICE.getOs();
  public static final String DEVICE_OS_Version = DEVICE.getVersion();

  /** The kind of user action a usage record logs. */
  public enum Action {
    CREATE("create"),
    READ("read"),
    UPDATE("update"),
    MAP("map"),
    VOICE("voice"),
    SCAN("scan");

    /**
     * getValue gives the lowercase text, which differs from name(); for example, CREATE gives
     * "create".
     */
    private final String value;

    Action(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
