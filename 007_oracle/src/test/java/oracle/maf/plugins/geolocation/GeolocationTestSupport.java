/*
 * Shared helpers for the geolocation tests: granting both location permissions to the Robolectric
 * application, building GPS locations with fixed extra fields, delivering a location through the
 * shadow location manager, and checking that the JSON in a plugin result matches it. Only
 * latitude, longitude and time differ between the locations the tests build. Every other field is
 * constant, so assertions can compare exactly.
 */
package oracle.maf.plugins.geolocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Positions set on Android's location manager, as a device would report them, and their checks. */
final class GeolocationTestSupport {

    /**
     * Only static helpers are provided, so the private constructor stops instances from being
     * made.
     */
    private GeolocationTestSupport() {
    }

    static void grantLocationPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application's shadow, so a later getPermission finds them
        // held and skips the request.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static Location position(double latitude, double longitude, long time) {
        // Altitude 12.5, accuracy 4, bearing 90, speed 1.5 and vertical accuracy 3 are the same
        // for every location, so tests compare these fields with a delta of 0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(12.5);
        location.setAccuracy(4f);
        location.setBearing(90f);
        location.setSpeed(1.5f);
        location.setTime(time);
        location.setVerticalAccuracyMeters(3f);
        return location;
    }

    /** Reports the position through the GPS provider and runs what the main thread then has to do. */
    static void setPosition(CordovaHost host, Location location) {
        LocationManager locationManager = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Location listeners are called back through the main looper, so without this idle the
        // plugin would not have seen the position when the caller reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the JSON the plugin built from the position; returns it for further checks. */
    static JSONObject assertPosition(Location expected, PluginResult result) throws JSONException {
        assertEquals(PluginResult.Status.OK, result.getStatus());
        JSONObject json = new JSONObject(result.getMessage());
        // The float fields widen to double exactly, for example 4f to 4.0, so a delta of 0 holds
        // for them as well.
        assertEquals(expected.getLatitude(), json.getDouble("latitude"), 0);
        assertEquals(expected.getLongitude(), json.getDouble("longitude"), 0);
        assertEquals(expected.getAltitude(), json.getDouble("altitude"), 0);
        assertEquals(expected.getAccuracy(), json.getDouble("accuracy"), 0);
        // Bearing is expected under "heading" and speed under "velocity", which are the JSON names
        // the plugin uses.
        assertEquals(expected.getBearing(), json.getDouble("heading"), 0);
        assertEquals(expected.getSpeed(), json.getDouble("velocity"), 0);
        assertEquals(expected.getTime(), json.getLong("timestamp"));
        return json;
    }
}
