package oracle.apps.mobile.persistence.demo;

import oracle.adfmf.framework.model.MafElContext;
import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.TypeLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6 demo mode: types and rows come from the app's demo files, no server is asked. */
public class DemoModeTest {
    @Before
    public void setUp() throws Exception {
        MobileFixture.reset();
        String describe = MobileFixture.describe().toString();
        MobileFixture.writeActive("/.adf/META-INF/testData/accounts_describe.json", describe);
        MobileFixture.writeActive("/.adf/META-INF/testData/demo_file_list.json", "{\"type\":[\"accounts\"]}");
        MobileFixture.writeActive("/.adf/META-INF/testData/accounts.json",
                                  "{\"items\":[{\"PartyId\":7,\"Name\":\"Demo Co\"},{\"PartyId\":8,\"Name\":\"Sample Inc\"}]}");
        DemoAction.getInstance().cleanup();
        ((java.util.Map) MafElContext.getScope("preferenceScope").get("application")).put("isInDemoMode", "true");
    }

    @After
    public void tearDown() {
        MafElContext.clearScopes();
        DemoAction.getInstance().cleanup();
        TypeLibrary.removeInstance();
    }

    @Test
    public void servesTypesAndRowsFromDemoFiles() throws Exception {
        MobileFixture.REQUESTS.clear();
        CollectionOfPersistenceObjects pos =
            TypeLibrary.getInstance().getPersistenceObjects("accounts", null, 0, 25, null, null,
                                                            TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        assertEquals(2, pos.size());
        assertEquals("Demo Co", pos.get(0).get("Name"));
        assertTrue(MobileFixture.REQUESTS.isEmpty());
    }
}
