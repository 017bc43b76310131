// Stand-in for the mobile container's device data control (location monitoring is recorded).
package oracle.adf.model.datacontrols.device;

import oracle.adfmf.host.Host;

public class DeviceDataControl {
  public String startLocationMonitor(boolean enableHighAccuracy, int updateInterval, String locationListener) {
    Host.record(Host.describe("startLocationMonitor", enableHighAccuracy, updateInterval, locationListener));
    return locationListener;
  }
}
