package oracle.apps.crm.mobile.ui.bean.theme;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

/**
 * Determine device type from DeviceManager and return the appropriate skin name
 */
public class SkinBean {
  public SkinBean() {
  }
  
  public String getDeviceType()
  {
    // based on screen diagonal size & os return proper skin name
    DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager(); 
    // Screens of 7.0 inches or more on iOS, Android or UWP get a tablet skin; smaller screens and
    // any other OS fall back to FuseSkinGray. The OS match ignores case.
    if (deviceManager.getScreenDiagonalSize() >= 7.0 && deviceManager.getOs().equalsIgnoreCase("ios"))
      return "FuseSkinGrayiPad";
    else if (deviceManager.getScreenDiagonalSize() >= 7.0 && deviceManager.getOs().equalsIgnoreCase("Android"))
      return "FuseSkinGrayAndroidTablet";
    else if (deviceManager.getScreenDiagonalSize() >= 7.0 && deviceManager.getOs().equalsIgnoreCase("UWP"))
      return "FuseSkinGrayUWPTablet";  
    else
      return "FuseSkinGray";
  }

}
