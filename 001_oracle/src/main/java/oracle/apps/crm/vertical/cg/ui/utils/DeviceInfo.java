/*
 * Exposes the mobile device's properties through static calls that delegate to one DeviceManager,
 * obtained when the class is loaded. dumpDeviceDetails builds a multi-line report of the
 * application version and device capabilities and writes it to the log as a single severe-level
 * entry. The report is built in independent sections, so a failure while reading one property does
 * not stop the report from being logged.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.adf.model.datacontrols.application.ApplicationFeatures;
import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class DeviceInfo {

    /**
     * Created once when the class is initialized and shared by every static method. Because it is
     * not final and has package visibility, code in the same package can replace it.
     */
    static DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();

    private static final Class LOG_CLASS = DeviceInfo.class;
    
    public DeviceInfo() {

    }

    public static String getPlatform() {
        return deviceManager.getPlatform();
    }

    public static String getModel() {
        return deviceManager.getModel();
    }

    public static String getName() {
        return deviceManager.getName();
    }

    public static String getOs() {
        return deviceManager.getOs();
    }

    public static String getVersion() {
        return deviceManager.getVersion();
    }
    
    public static void dumpDeviceDetails() {
        try{
            StringBuffer deviceDetails = new StringBuffer();
            try {
                // The application section has its own try block, so a failure here is logged and
                // the device section still runs.
                ApplicationFeatures applicationFeatures =ApplicationFeatures.getInstance();
                deviceDetails.append("\n\n********** Application Information **********");
                deviceDetails.append("\napplicationFeatures.applicationInformation.version(MAA version): "+ applicationFeatures.getApplicationInformation().getVersion());
            }
            catch(Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, "dumpDeviceDetails()", e);
            }
            
            try {
                // A failure partway through keeps the lines already appended; only the remaining
                // properties are skipped.
                deviceDetails.append("\n\n********** Device Information **********");
                deviceDetails.append("\ngetPlatform: "+ deviceManager.getPlatform());
                deviceDetails.append("\ngetModel: "+ deviceManager.getModel());
                deviceDetails.append("\ngetName: "+ deviceManager.getName());
                deviceDetails.append("\ngetNetworkStatus: "+ deviceManager.getNetworkStatus());
                deviceDetails.append("\ngetOs: "+ deviceManager.getOs());
                deviceDetails.append("\ngetPhonegap: "+ deviceManager.getPhonegap());
                deviceDetails.append("\ngetVersion: "+ deviceManager.getVersion());
                deviceDetails.append("\ngetAvailableScreenHeight: "+ deviceManager.getAvailableScreenHeight());
                deviceDetails.append("\ngetAvailableScreenWidth: "+ deviceManager.getAvailableScreenWidth());
                deviceDetails.append("\ngetScreenDiagonalSize: "+ deviceManager.getScreenDiagonalSize());
                deviceDetails.append("\ngetScreenDpi: "+ deviceManager.getScreenDpi());
                deviceDetails.append("\ngetScreenHeight: "+ deviceManager.getScreenHeight());
                deviceDetails.append("\ngetScreenScaleFactor: "+ deviceManager.getScreenScaleFactor());
                deviceDetails.append("\ngetScreenWidth: "+ deviceManager.getScreenWidth());
                deviceDetails.append("\nhasCamera: "+ deviceManager.hasCamera());
                deviceDetails.append("\nhasFileAccess: "+ deviceManager.hasFileAccess());
                deviceDetails.append("\nhasGeolocation: "+ deviceManager.hasGeolocation());
                deviceDetails.append("\nhasLocalStorage: "+ deviceManager.hasLocalStorage());
            }
            catch(Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, "dumpDeviceDetails()", e);
            }
            deviceDetails.append("\n****************************************\n\n\n");
            // The report is logged at severe level so it appears even when lower log levels are
            // filtered. It is written whether or not the sections above failed.
            CommonLoggingUtils.logSevere(LOG_CLASS, "dumpDeviceDetails()", deviceDetails);
        }
        catch(Exception e) {
            // Catches anything the appends or the final logging call throw, so this method never
            // propagates an exception.
            CommonLoggingUtils.logException(LOG_CLASS, "dumpDeviceDetails()", e);
        }
    }
}
