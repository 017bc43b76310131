package oracle.apps.mobile.persistence.offline;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.adfmf.host.Host;
import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQDescrip;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J4 offline cache in SQLite and J5 replay of the pending-transaction queue. */
public class OfflineTest {
    @Before
    public void setUp() throws Exception {
        MobileFixture.reset();
        MobileFixture.configureOffline(true, true, "both");
        Utility.recalculateIsOffline();
    }

    @After
    public void online() {
        Host.setNetworkConnected(true);
        Utility.recalculateIsOffline();
    }

    private static void goOffline() {
        Host.setNetworkConnected(false);
        Utility.recalculateIsOffline();
    }

    @Test
    public void serverRowsAreReadBackFromTheCacheWhenOffline() throws Exception {
        TypeLibrary library = TypeLibrary.getInstance();
        library.getPersistenceObjects("accounts", null, 0, 25, null, null, TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        goOffline();
        int requests = MobileFixture.REQUESTS.size();
        CollectionOfPersistenceObjects cached =
            library.getPersistenceObjects("accounts", null, 0, 25, null, null, TypeLibrary.DATA_FETCH_SOURCE.BOTH);
        assertEquals(2, cached.size());
        assertEquals(requests, MobileFixture.REQUESTS.size());
        library.setPreferenceInDB("defaultSearch", "{\"name\":\"mine\"}");
        assertEquals("{\"name\":\"mine\"}", library.getPreferenceFromDB("defaultSearch"));
    }

    @Test
    public void anOfflineCreateIsQueuedAndSentWhenOnline() throws Exception {
        TypeLibrary library = TypeLibrary.getInstance();
        goOffline();
        PersistenceObject po = new PersistenceObject(library.getTypeDefinition("accounts"), new JSONObject(), true);
        po.put("Name", "Offline Ltd");
        library.createPersistenceObject("accounts", po, null, -1, -1, null, true);
        assertTrue(Utility.isLocalPrimaryKey(po.get("PartyId").toString()));
        List<PendingTransactionQDescrip> queue = new OfflineCache().getPendingTransactionQ();
        assertEquals(1, queue.size());
        assertEquals("c", queue.get(0).getType());

        online();
        final CountDownLatch done = new CountDownLatch(1);
        Synchronize.getInstance().processPendingTransactions(() -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(MobileFixture.BODIES.get("/salesApi/accounts").contains("Offline Ltd"));
        boolean sent = false;
        for (JSONObject row : MobileFixture.ACCOUNTS.values()) {
            sent |= "Offline Ltd".equals(row.optString("Name"));
        }
        assertTrue(sent);
        assertEquals(0, new OfflineCache().getPendingTransactionQ().size());
    }
}
