package oracle.apps.mobile.persistence;

import java.io.File;
import java.util.ArrayList;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.OfflineException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J1 type metadata, J2 reads, J3 writes, through the type library against the loopback server. */
public class TypeLibraryTest {
    @Before
    public void setUp() throws Exception {
        MobileFixture.reset();
        MobileFixture.configureOffline(false, false, "remote");
    }

    @Test
    public void loadsTypesFromTheDescribeAndCachesIt() {
        TypeLibrary.clearTypeCache();
        AdfBCTypeDefinition accounts = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition("accounts");
        assertEquals("PartyId", accounts.getPrimaryKey());
        assertTrue(accounts.getAttributes().containsKey("Name"));
        assertTrue(new File(TypeLibrary.getCacheFileName(MobileFixture.BASE + "/accounts/describe")).exists());
        try {
            TypeLibrary.getInstance().getTypeDefinition("nothing");
            fail("an unknown type is refused");
        } catch (UnknownTypeException expected) {
        }
    }

    @Test
    public void readsACollectionAndAnItemFromTheServer() throws Exception {
        TypeLibrary library = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects pos =
            library.getPersistenceObjects("accounts", new ArrayList<String>(), 0, 25, null, null,
                                          TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        assertEquals(2, pos.size());
        assertEquals("Acme", pos.get(0).get("Name"));
        assertTrue(MobileFixture.REQUESTS.contains("GET /salesApi/accounts?fields=PartyId,Name&limit=25&offset=0&onlyData=true"));
        PersistenceObject globex = library.getPersistenceObject("accounts", "2");
        assertEquals("Globex", globex.get("Name"));
    }

    @Test
    public void createsUpdatesAndDeletesOnTheServer() throws Exception {
        TypeLibrary library = TypeLibrary.getInstance();
        TypeDefinition def = library.getTypeDefinition("accounts");
        PersistenceObject po = new PersistenceObject(def, new org.json.JSONObject(), true);
        po.put("Name", "Initech");
        PersistenceObject created = library.createPersistenceObject("accounts", po, null, -1, -1, null, true);
        assertNotNull(created.get("PartyId"));
        String id = created.get("PartyId").toString();
        assertEquals("Initech", MobileFixture.ACCOUNTS.get(id).getString("Name"));

        created.put("Name", "Initrode");
        library.updatePersistenceObject("accounts", created, null, -1, -1, null, true);
        assertEquals("Initrode", MobileFixture.ACCOUNTS.get(id).getString("Name"));

        library.deletePersistenceObject("accounts", created);
        assertTrue(!MobileFixture.ACCOUNTS.containsKey(id));
    }

    @Test
    public void aDataControlHoldsACollectionForEachOfItsTypes() {
        BaseMobileDataControl dataControl = new BaseMobileDataControl("accounts,contacts", "list");
        assertTrue(dataControl.get("accounts") instanceof CollectionOfPersistenceObjects);
        assertTrue(dataControl.get("contacts") instanceof CollectionOfPersistenceObjects);
    }

    @Test(expected = OfflineException.class)
    public void refusesServerReadsWhileOffline() throws Exception {
        oracle.adfmf.host.Host.setNetworkConnected(false);
        oracle.apps.mobile.util.Utility.recalculateIsOffline();
        TypeLibrary.getInstance().getPersistenceObjects("accounts", null, 0, 25, null, null,
                                                        TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }
}
