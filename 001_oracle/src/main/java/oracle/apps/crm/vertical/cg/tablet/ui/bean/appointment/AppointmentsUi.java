/*
 * Adds check-in coordinates to the appointment bean, taken lazily from one device position reading
 * that the bean then caches for its lifetime. Both getters share that cached reading, so latitude
 * and longitude always come from the same fix.
 */
package oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

/**
 * Tablet appointment bean: the phone bean plus the device position taken at check-in. Both
 * coordinates come from one position reading; they are 0 when the device gives none, and the
 * caller then falls back to the last known position.
 */
public class AppointmentsUi extends oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi {
    /**
     * getClass() yields the runtime class, so log lines name a subclass when one is used.
     */
    private final Class LOG_CLASS = getClass();
    private Location checkinLocation;

    public AppointmentsUi() {
        super();
    }

    public double getCheckinLattitude() {
        Location location = getCheckinLocation();
        return location != null ? location.getLatitude() : 0;
    }

    public double getCheckinLongitude() {
        Location location = getCheckinLocation();
        return location != null ? location.getLongitude() : 0;
    }

    private Location getCheckinLocation() {
        // The reading is taken only while the field is null. A failed or empty attempt leaves it
        // null, so the next getter call asks the device again.
        if (checkinLocation == null) {
            try {
                // Same reading as the geofence check: 30 s timeout, at most 5 s old.
                checkinLocation = DeviceManagerFactory.getDeviceManager().getCurrentPosition(30000, 5000, true);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, "getCheckinLocation()", e);
            }
        }
        return checkinLocation;
    }
}
