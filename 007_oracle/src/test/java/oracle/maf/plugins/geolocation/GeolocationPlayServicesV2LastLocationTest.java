/*
 * Tests the getLastLocation action of the second plugin service: answering from a position already
 * known to the location manager, or failing with "Timeout" or "Location unavailable" when none is
 * known. Each test grants both location permissions first, so no permission request comes in
 * between. The known position is set before the call. Each call is followed by running the main
 * looper, so work the plugin posts there is done before the results are read.
 */
package oracle.maf.plugins.geolocation;

import static oracle.maf.plugins.geolocation.GeolocationTestSupport.assertPosition;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.grantLocationPermissions;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.position;
import static oracle.maf.plugins.geolocation.GeolocationTestSupport.setPosition;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.util.List;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPlayServicesV2LastLocationTest {

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        grantLocationPermissions();
    }

    private void getLastLocation(String args) {
        host.pluginManager.exec("GeolocationPlayServicesV2", "getLastLocation", "l1", args);
        // Running the main looper's queue completes work the plugin posted there while handling
        // the action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLastLocationAnswersTheKnownPositionAndNoTimeoutAfterIt() throws Exception {
        Location known = position(52.3676, 4.9041, 1000L);
        setPosition(host, known);

        getLastLocation("[false, 0, 1000]");
        // Waiting 1200 ms, past the 1000 ms timeout, shows that no Timeout error follows the
        // answer already given.
        Thread.sleep(1200);

        List<PluginResult> results = host.results("l1");
        assertEquals(1, results.size());
        assertPosition(known, results.get(0));
    }

    @Test
    public void getLastLocationWithoutAKnownPositionReportsTimeout() throws Exception {
        // With no position known and a 50 ms timeout, the only result is the Timeout error.
        getLastLocation("[false, 0, 50]");

        List<PluginResult> results = host.awaitResults("l1", 1, 5000);
        assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
        assertEquals("Timeout", results.get(0).getMessage());
    }

    @Test
    public void getLastLocationWithoutAKnownPositionOrTimeoutReportsLocationUnavailable() throws Exception {
        // With no position known and a timeout of 0, the plugin reports "Location unavailable"
        // instead of "Timeout".
        getLastLocation("[false, 0, 0]");

        List<PluginResult> results = host.awaitResults("l1", 1, 2000);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
        assertEquals("Location unavailable", results.get(0).getMessage());
    }
}
