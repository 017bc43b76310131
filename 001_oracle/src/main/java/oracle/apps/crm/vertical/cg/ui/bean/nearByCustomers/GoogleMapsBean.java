/*
 * Feeds the customer and appointment map through EL. mapCenter publishes centre coordinates from a
 * live device fix or from the last known position. handleApptMapObjectMarkers publishes which list
 * supplies the pins and how many of its rows have coordinates. resetMapCard hides the pin card.
 * The bean keeps no page state beyond the two public pin row keys, which callers read and write
 * directly.
 */
package oracle.apps.crm.vertical.cg.ui.bean.nearByCustomers;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

/**
 * Map view of the appointments and nearby customers (#{pageFlowScope.GoogleMapsBean}): the map
 * centre, the list whose rows are the pins, and the map card of a tapped pin.
 */
public class GoogleMapsBean {
    private final Class LOG_CLASS = getClass();

    // row key of the pin tapped last and of the pin tapped now
    public String oldRowKey;
    public String newRowKey;

    public GoogleMapsBean() {
    }

    /**
     * Centres the map on the device position, or on the last known position
     * (applicationScope.lastLatitude/lastLongitude) when there is none.
     */
    public void mapCenter() {
        final String LOG_METHOD = "mapCenter()";
        // Kept as Object so that the EL fallbacks, whose runtime type is not known here, pass
        // through the same null checks.
        Object latitude = null;
        Object longitude = null;
        try {
            // Any exception from the position request is only logged, and the application-scope
            // fallback below then applies.
            Location location = DeviceManagerFactory.getDeviceManager().getCurrentPosition(30000, 5000, true);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // If either coordinate is missing, both are taken from application scope, so the centre
        // never mixes a live value with a stored one.
        if (latitude == null || longitude == null) {
            latitude = AdfmfJavaUtilities.getELValue("#{applicationScope.lastLatitude}");
            longitude = AdfmfJavaUtilities.getELValue("#{applicationScope.lastLongitude}");
        }
        // When neither source has values, the previous centre in pageFlowScope is left untouched.
        // Values are stored as strings, for example 48.85 becomes "48.85".
        if (latitude != null && longitude != null) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.mapCenterLat}", String.valueOf(latitude));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.mapCenterLong}", String.valueOf(longitude));
        }
    }

    /**
     * Makes the appointments of the list objectName (its iterator "objectNameIterator") the pins of
     * the map and stores in pageFlowScope.mapMarkerCount the count of those the map can place, the
     * rows with a Latitude and a Longitude (addMarkerImageForNearbyObjects gives an account those of
     * its primary address).
     */
    public void handleApptMapObjectMarkers(String objectName) {
        final String LOG_METHOD = "handleApptMapObjectMarkers()";
        // objectName is not checked here. When no matching iterator binding exists, the lookup
        // fails or yields null and the published count is 0.
        AdfmfJavaUtilities.setELValue("#{viewScope.objectName}", objectName);
        int markerCount = 0;
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings." + objectName + "Iterator}");
            if (ib != null && ib.getIterator() != null) {
                // Both attributes must be non-empty, so out of five appointments where one lacks a
                // Longitude the count is 4.
                markerCount = oracle.apps.crm.mobile.ui.bean.GoogleMapsBean.countRowsWith(ib.getIterator(), "Latitude", "Longitude");
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mapMarkerCount}", markerCount);
    }

    /**
     * Hides the map card and forgets the tapped pin.
     */
    public void resetMapCard() {
        // The pin row keys are cleared together with the card flag and the selected row, so no
        // earlier tap is remembered after a reset.
        oldRowKey = null;
        newRowKey = null;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showMapCard}", "N");
        AdfmfJavaUtilities.setELValue("#{viewScope.selectedRow}", null);
    }
}
