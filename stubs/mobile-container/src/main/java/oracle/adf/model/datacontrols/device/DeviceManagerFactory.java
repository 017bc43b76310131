// Stand-in for the mobile container's device manager factory.
package oracle.adf.model.datacontrols.device;

public class DeviceManagerFactory {
  private static final DeviceManager INSTANCE = new DeviceManager();

  public static DeviceManager getDeviceManager() {
    return INSTANCE;
  }
}
