/*
 * Posts a search through the Elastic connection to the fixture server and turns the JSON items of
 * the reply into a collection of persistence objects. The test then checks the rows, the forwarded
 * body and the recorded request line.
 */
package oracle.apps.mobile.persistence.elastic;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.TypeLibrary;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search through the Elastic connection, business-card scanning (refused without an API key). */
public class ElasticSearchTest {
    @Before
    public void setUp() {
        MobileFixture.reset();
    }

    @Test
    public void postsTheSearchAndBuildsRowsFromTheHits() throws Exception {
        // The route sits under "/salesApi/elastic" because the Elastic connection is BASE plus
        // "/elastic".
        MobileFixture.ROUTES.put("/salesApi/elastic/search", "{\"items\":[{\"Name\":\"Acme\",\"Title\":null}],\"count\":1}");
        Object result = ElasticSearchAction.getInstance()
            .invoke(TypeLibrary.getInstance().getTypeDefinition("accounts"), "/search", "{\"query\":\"acm\"}");
        CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects) result;
        assertEquals(1, pos.size());
        assertEquals("Acme", pos.get(0).getXXX("Name"));
        // A null in the hit reads back as the empty string.
        assertEquals("", pos.get(0).getXXX("Title"));
        // The request body reaches the server unchanged.
        assertEquals("{\"query\":\"acm\"}", MobileFixture.BODIES.get("/salesApi/elastic/search"));
        assertTrue(MobileFixture.REQUESTS.contains("POST /salesApi/elastic/search"));
    }
}
