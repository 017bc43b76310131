/*
 * Tests how the type library loads type metadata and how batch parts are merged into cached
 * records. Each test starts from a reset fixture configured for remote reads. Describing
 * "accounts" must yield its primary key and attributes, write a cache file and refuse unknown type
 * names. A remote fetch made after the network is switched off must throw OfflineException.
 * Utility.mergeData must keep every child create and apply a child update to the cached child
 * whose self link matches the part's path.
 */
package oracle.apps.mobile.persistence;

import java.io.File;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.OfflineException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Type metadata through the type library against the loopback server: the describe is cached, unknown types and offline reads refused. */
public class TypeLibraryTest {
    @Before
    public void setUp() throws Exception {
        // Resetting first keeps cache and offline state from an earlier test out of this one.
        MobileFixture.reset();
        MobileFixture.configureOffline(false, false, "remote");
    }

    @Test
    public void loadsTypesFromTheDescribeAndCachesIt() {
        // Clearing the cache makes the lookup below load the definition instead of reusing one
        // held from an earlier test.
        TypeLibrary.clearTypeCache();
        AdfBCTypeDefinition accounts = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition("accounts");
        assertEquals("PartyId", accounts.getPrimaryKey());
        assertTrue(accounts.getAttributes().containsKey("Name"));
        // The cache file name is derived from the describe URL under MobileFixture.BASE, so this
        // checks that this describe was written to disk.
        assertTrue(new File(TypeLibrary.getCacheFileName(MobileFixture.BASE + "/accounts/describe")).exists());
        try {
            TypeLibrary.getInstance().getTypeDefinition("nothing");
            fail("an unknown type is refused");
        } catch (UnknownTypeException expected) {
        }
    }

    @Test(expected = OfflineException.class)
    public void refusesServerReadsWhileOffline() throws Exception {
        // The network flag is switched off before the offline state is recalculated, so the
        // recalculation sees it.
        oracle.adfmf.host.Host.setNetworkConnected(false);
        oracle.apps.mobile.util.Utility.recalculateIsOffline();
        // REMOTE asks for a server read, which must throw while offline.
        TypeLibrary.getInstance().getPersistenceObjects("accounts", null, 0, 25, null, null,
                                                        TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }

    @Test
    public void keepsEveryChildCreateOfABatchForANewChildResource() {
        JSONObject batch = new JSONObject("{\"parts\": ["
            + "{\"id\": \"part1\", \"path\": \"/accounts/1/child/Note\", \"operation\": \"create\", \"payload\": {\"NoteTxt\": \"a\"}},"
            + "{\"id\": \"part2\", \"path\": \"/accounts/1/child/Note\", \"operation\": \"create\", \"payload\": {\"NoteTxt\": \"b\"}}]}");
        // Both parts create under the same child path, so both payloads must appear in order in
        // the array named by the last path segment, "Note".
        JSONObject merged = oracle.apps.mobile.util.Utility.mergeData(batch, new JSONObject("{\"PartyId\": 1}"), null);
        assertEquals("[{\"NoteTxt\":\"a\"},{\"NoteTxt\":\"b\"}]", merged.getJSONArray("Note").toString());
    }

    @Test
    public void mergesABatchUpdateOfACachedChildIntoThatChild() {
        String self = "http://127.0.0.1/accounts/1/child/Contact/";
        // The part's path equals contact 7's self href, so the update targets the first cached
        // contact.
        JSONObject batch = new JSONObject("{\"parts\": [{\"id\": \"part2\", \"path\": \"" + self + "7\", "
            + "\"operation\": \"update\", \"payload\": {\"Phone\": \"555\"}}]}");
        JSONObject cached = new JSONObject("{\"PartyId\": 1, \"Contact\": ["
            + "{\"Name\": \"Ann\", \"links\": [{\"rel\": \"self\", \"href\": \"" + self + "7\"}]},"
            + "{\"Name\": \"Bo\", \"links\": [{\"rel\": \"self\", \"href\": \"" + self + "8\"}]}]}");
        JSONArray contacts = oracle.apps.mobile.util.Utility.mergeData(batch, cached, null).getJSONArray("Contact");
        // The length stays 2, so the update is merged into the matching child rather than appended
        // as a new one.
        assertEquals(2, contacts.length());
        assertEquals("Ann 555", contacts.getJSONObject(0).getString("Name") + " " + contacts.getJSONObject(0).getString("Phone"));
    }
}
