/*
 * Computes a device-derived string once, when the class is first loaded, from the device model and
 * OS, and holds it in the static KEY.
 */
package oracle.apps.mobile.persistence.offline;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class DBConstants
{
  public static String KEY = _getUniqueDeviceId();
  
  /**
  * Derives a device specific key from the device model and OS.
  */
  private static String _getUniqueDeviceId()
  {
    String key = DeviceManagerFactory.getDeviceManager().getModel()+DeviceManagerFactory.getDeviceManager().getOs();
    // The int hash times a long literal is computed as a long, so it cannot wrap at int range, and
    // a negative hash gives a negative key.
    return String.valueOf(key.hashCode() * 9875123l);
  }

}
