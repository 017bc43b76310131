package oracle.apps.mobile.model;

import oracle.adfmf.host.Host;
import oracle.apps.mobile.MobileFixture;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14 local key/value store in oscm.db, J13 the one-shot "configure server" flag kept in it. */
public class LocalStoreTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    @Test
    public void storesUpdatesAndDeletesRecords() {
        SavedSearchDataSource store = new SavedSearchDataSource("Prefs");
        store.deleteRecord("colour");
        assertTrue(store.insertRecord("colour", "red"));
        assertTrue(store.updateRecord("colour", "blue"));
        assertEquals("blue", store.getRecord("colour"));
        assertTrue(store.deleteRecord("colour"));
        assertFalse(store.isRecordAvailable("colour"));
    }

    @Test
    public void asksForServerSettingsOnceAfterLogout() {
        SavedSearchDataSource store = new SavedSearchDataSource("UserPref");
        store.deleteRecord("shouldConfigureURL");
        store.insertRecord("shouldConfigureURL", "yes");
        ConfigService service = new ConfigService();
        assertEquals("yes", service.shouldConfigure());
        assertEquals("sb", service.shouldConfigure());
        assertTrue(Host.getRecord().contains("resetFeature(Springboard, false)"));
    }
}
