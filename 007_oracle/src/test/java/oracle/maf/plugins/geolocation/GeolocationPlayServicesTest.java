/*
 * Runs the same action tests against both geolocation plugin services, with the parameterized
 * Robolectric runner creating one test class instance per service name. Each test makes a fresh
 * `CordovaHost` and sends actions through its plugin manager with a callback id. It then feeds
 * permission answers or positions in through Robolectric shadows and reads the plugin results
 * recorded under that id. Permissions and positions come from `GeolocationTestSupport`, which also
 * checks the position JSON.
 */
package oracle.maf.plugins.geolocation;

import static oracle.maf.plugins.geolocation.GeolocationTestSupport.assertPosition;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.grantLocationPermissions;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.position;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.setPosition;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The actions both geolocation plugins share, run through each plugin's own service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GeolocationPlayServicesTest {

    /**
     * The "{0}" pattern puts the service name into each test's displayed name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][] { { "GeolocationPlayServices" }, { "GeolocationPlayServicesV2" } });
    }

    private final String service;
    private CordovaHost host;

    public GeolocationPlayServicesTest(String service) {
        this.service = service;
    }

    @Before
    public void setUp() throws Exception {
        // A new host for every test keeps results from an earlier test from appearing under the
        // same callback ids.
        host = new CordovaHost();
    }

    /**
     * Arguments are passed as a JSON array string, exactly as the web side would send them.
     */
    private void exec(String action, String callbackId, String args) {
        host.pluginManager.exec(service, action, callbackId, args);
    }

    @Test
    public void getPermissionAsksAndroidForBothAndAnswersOkWhenGranted() throws Exception {
        // With no permission granted beforehand, the plugin has to ask Android and wait.
        exec("getPermission", "p1", "[]");

        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Both location permissions are requested together, coarse first and then fine.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
                request.requestedPermissions);
        // No result may come before Android answers the request.
        assertTrue(host.results("p1").isEmpty());

        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        List<PluginResult> results = host.results("p1");
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
    }

    @Test
    public void getPermissionAnswersIllegalAccessWhenOneIsDenied() throws Exception {
        exec("getPermission", "p1", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();

        // One denial among the two permissions is enough to get ILLEGAL_ACCESS_EXCEPTION instead
        // of OK.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        List<PluginResult> results = host.results("p1");
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, results.get(0).getStatus());
    }

    @Test
    public void getPermissionAnswersOkAtOnceWhenAlreadyGranted() {
        grantLocationPermissions();

        exec("getPermission", "p1", "[]");

        // Since both permissions are already held, no request is made and the answer comes at
        // once.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        assertEquals(PluginResult.Status.OK, host.results("p1").get(0).getStatus());
    }

    @Test
    public void getCurrentPositionAnswersTheNextPositionOnly() throws Exception {
        grantLocationPermissions();
        Location first = position(52.3676, 4.9041, 1000L);

        exec("getCurrentPosition", "c1", "[true, 0, 0]");
        setPosition(host, first);
        // A second position after the first must not produce a second result for a one-time
        // request.
        setPosition(host, position(48.8566, 2.3522, 2000L));

        List<PluginResult> results = host.results("c1");
        assertEquals(1, results.size());
        // The expected 3.0 is the vertical accuracy that `position` sets on every location.
        assertEquals(3.0, assertPosition(first, results.get(0)).getDouble("altitudeAccuracy"), 0);
        // Keep-callback is false, so the web side drops the callback after this single answer.
        assertFalse(results.get(0).getKeepCallback());
    }

    @Test
    public void getCurrentPositionReportsTimeoutWhenNoPositionComes() throws Exception {
        grantLocationPermissions();

        // A third argument of 50, instead of 0, makes the request fail with "Timeout" when no
        // position arrives in time.
        exec("getCurrentPosition", "c1", "[true, 0, 50]");

        // Waits up to 5000 ms for the one result, because the timeout fires on another thread
        // after the exec returns.
        List<PluginResult> results = host.awaitResults("c1", 1, 5000);
        assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
        assertEquals("Timeout", results.get(0).getMessage());
        setPosition(host, position(52.3676, 4.9041, 1000L));
        // A position arriving after the timeout adds no result to the call that has already
        // failed.
        assertEquals(1, host.results("c1").size());
    }

    @Test
    public void watchPositionAnswersEachPositionUntilClearWatch() throws Exception {
        grantLocationPermissions();
        Location first = position(52.3676, 4.9041, 1000L);
        Location second = position(52.3680, 4.9050, 2000L);

        // The first argument is the watch id, which `clearWatch` below uses to find this watch.
        exec("watchPosition", "w1", "[\"watch-1\", true, 0, 0]");
        setPosition(host, first);
        setPosition(host, second);
        exec("clearWatch", "x1", "[\"watch-1\"]");
        // This position comes after clearWatch and must not reach w1, which is why the count stays
        // at 2.
        setPosition(host, position(48.8566, 2.3522, 3000L));

        List<PluginResult> results = host.results("w1");
        assertEquals(2, results.size());
        assertPosition(first, results.get(0));
        assertPosition(second, results.get(1));
        // Watch results keep their callback so that later positions can still be delivered to it.
        assertTrue(results.get(0).getKeepCallback());
        assertEquals(PluginResult.Status.OK, host.results("x1").get(0).getStatus());
    }

    @Test
    public void clearWatchStopsTheWatchTimeout() throws Exception {
        grantLocationPermissions();

        exec("watchPosition", "w1", "[\"watch-1\", true, 0, 50]");
        exec("clearWatch", "x1", "[\"watch-1\"]");
        // Sleeping 300 ms, six times the 50 ms timeout, gives a timeout that was not cancelled
        // time to post its error.
        Thread.sleep(300);

        assertTrue(host.results("w1").isEmpty());
    }
}
