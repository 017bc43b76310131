/*
 * Tests the REST API version checks against a loopback HTTP server that answers every request with
 * a user-settings JSON. The self and help links in that JSON carry a chosen version in their path.
 * Each case stores a version and clears the cached user settings, so the next check fetches again.
 * It then asserts the boolean result and the Y/N flag published to application scope. Before any
 * check runs, the storage root is set to a temporary folder and the salesApi connection is pointed
 * at the server's port.
 */
package oracle.apps.crm.mobile.model.restApiSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.host.Host;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST API version that gates the app's features is read from the links of the server's user
 * settings; here a loopback server plays the CRM REST server.
 */
public class RestApiVersionHandlerTest {

    /**
     * A fresh folder for each test, so state stored by one test cannot leak into another.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String restVersion;

    @Before
    public void startServer() throws Exception {
        Host.setStorageRoot(storage.getRoot().getPath());
        // Port 0 lets the system pick a free port; the chosen port is read back when the
        // connection is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String base = "http://127.0.0.1/crmRestApi/resources/" + restVersion;
            byte[] body = ("{\"items\":[{\"DateFormat\":\"MM-dd-yyyy\",\"links\":["
                + "{\"rel\":\"self\",\"href\":\"" + base + "/userSettings\"},"
                + "{\"rel\":\"help\",\"href\":\"" + base + "/userSettings/help\"}]}]}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set only after start, because the bound port is known only then.
        Host.setConnection("salesApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/salesApi");
    }

    @After
    public void stopServer() {
        // Clears the cached settings so the next test starts with nothing cached.
        UserSettingsBean.reset();
        server.stop(0);
    }

    private void serverAt(String version) {
        // Resets before the version changes, so the next check asks the server again instead of
        // reusing the previous version's settings.
        UserSettingsBean.reset();
        restVersion = version;
    }

    @Test
    public void laterReleasesCountAsAbove1805And1808() {
        for (String version : new String[] { "11.13.18.05", "11.13.18.10", "11.13.19.01", "11.13.21.02", "11.14.01.01" }) {
            serverAt(version);
            assertTrue(version, RestApiVersionHandler.isRestApiR131805orAbove());
            assertEquals("Y", AdfmfJavaUtilities.getELValue("#{applicationScope.RestApiR131805orAbove}"));
        }
        for (String version : new String[] { "11.13.18.08", "11.13.19.01", "11.13.20.04" }) {
            serverAt(version);
            assertTrue(version, RestApiVersionHandler.isRestApiR131808orAbove());
        }
    }

    @Test
    public void earlierReleasesDoNot() {
        for (String version : new String[] { "11.13.18.02", "11.13.17.11", "11.12.1.0.0" }) {
            serverAt(version);
            assertFalse(version, RestApiVersionHandler.isRestApiR131805orAbove());
            assertEquals("N", AdfmfJavaUtilities.getELValue("#{applicationScope.RestApiR131805orAbove}"));
        }
        // 18.05 is below 18.08, so it passes the first check but fails the second.
        serverAt("11.13.17.11");
        assertFalse(RestApiVersionHandler.isRestApiR131808orAbove());
        serverAt("11.13.18.05");
        assertFalse(RestApiVersionHandler.isRestApiR131808orAbove());
    }

    @Test
    public void releaseBelow13IsOlderApiAndBlankVersionIsNot() {
        serverAt("11.12.1.0");
        assertTrue(RestApiUtils.isRestApiLessThanR13());
        serverAt("11.13.18.05");
        assertFalse(RestApiUtils.isRestApiLessThanR13());
        // A blank version string is not taken as older than R13.
        assertFalse(RestApiVersionHandler.isRestApiLessThanR13(""));
    }
}
