/*
 * Checks that a collection created with project references reports those members and that the link
 * is visible from the project side. A collection that still holds a project cannot be deleted, and
 * once disabled it drops out of enabled-only listings. The project is created first so the
 * reference to "Shared" has something to resolve to.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HubCollectionServiceImplTest extends HubServiceTestBase {

    @Test
    public void collectionsGatherTheirMembers() throws Exception {
        PermissionContext author = userContext("coll_author", "Project Author");
        locator.getProjectService().createProject("Shared", null, author);
        HubCollectionService collections = locator.getHubCollectionService();

        // The reference map keys member kinds, here REFERENCE_PROJECTS, to lists of member names;
        // the call returns the new collection's id.
        int id = collections.addCollection("Finance", "finance team", HubCollection.STATUS_ENABLED,
                Collections.singletonMap(HubCollectionServiceImpl.REFERENCE_PROJECTS, Arrays.asList("Shared")), SYSTEM);
        assertEquals("Finance", collections.getCollectionById(id, SYSTEM).getName());
        Map<String, List<String>> references = collections.getReferenceNames("Finance", SYSTEM);
        assertEquals(Arrays.asList("Shared"), references.get(HubCollectionServiceImpl.REFERENCE_PROJECTS));
        // subList(1, 2) takes the second name listed for Default Collection, so this check depends
        // on the order of the returned users and on exactly one name coming before coll_author.
        assertEquals(Arrays.asList("coll_author"),
                collections.getUserNamesByCollection(Arrays.asList("Default Collection"), SYSTEM).get("Default Collection")
                        .subList(1, 2));
        // Membership is also reported from the project side, through the project's collection
        // names.
        assertTrue(locator.getProjectService().getProjectByName("Shared", author).getCollectionNames().contains("Finance"));

        try {
            // Deletion throws InputValidationException while Shared still belongs to Finance.
            collections.deleteCollection("Finance", id, SYSTEM);
            fail("still holds a project");
        } catch (InputValidationException expected) {
        }
        collections.changeStatus("Finance", HubCollection.STATUS_DISABLED, SYSTEM);
        // After Finance is disabled, true lists only enabled collections (1) and false lists both
        // (2). The author, who belongs only to Default Collection, sees just that one.
        assertEquals(1, collections.getAllCollections(true, SYSTEM).size());
        assertEquals(2, collections.getAllCollections(false, SYSTEM).size());
        assertEquals(Arrays.asList("Default Collection"), namesOf(collections.getAllCollections(false, author)));
    }

    /**
     * Copies the names in list order; an empty list gives an empty result.
     */
    private static List<String> namesOf(List<HubCollection> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getName();
        }
        return Arrays.asList(names);
    }
}
