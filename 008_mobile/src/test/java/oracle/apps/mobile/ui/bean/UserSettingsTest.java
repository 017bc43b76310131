/*
 * Tests that user settings come from the server route while online and are still found offline
 * once the route is gone. The network flag is set back to connected after each test.
 */
package oracle.apps.mobile.ui.bean;

import oracle.adfmf.host.Host;
import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** User settings from the server, kept in a file for offline use. */
public class UserSettingsTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
        UserSettingsBean.reset();
        // The canned server answer: one item whose `Territory` and `UserRoles` values the test
        // reads back.
        MobileFixture.ROUTES.put("/salesApi/userSettings", "{\"items\":[{\"Territory\":\"EMEA\",\"UserRoles\":\"Jordan\"}]}");
    }

    @After
    public void online() {
        // Back online, and the offline state recalculated, so later tests do not start offline.
        Host.setNetworkConnected(true);
        Utility.recalculateIsOffline();
        UserSettingsBean.reset();
    }

    @Test
    public void readsSettingsOnlineAndFromTheFileOffline() {
        Utility.recalculateIsOffline();
        assertEquals("EMEA", UserSettingsBean.getInstance().get("Territory"));
        assertEquals(true, ConditionEvaluator.evaluateRole("$UserRole{Jordan}"));

        Host.setNetworkConnected(false);
        Utility.recalculateIsOffline();
        // With the bean reset and every route cleared, no server answer exists. "EMEA" can then
        // only come from what the online read stored.
        UserSettingsBean.reset();
        MobileFixture.ROUTES.clear();
        assertEquals("EMEA", UserSettingsBean.getInstance().get("Territory"));
    }
}
