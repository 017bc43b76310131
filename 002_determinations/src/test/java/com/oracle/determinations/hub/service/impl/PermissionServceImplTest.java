/*
 * Checks how the permission service combines roles and collections. A role decides whether an
 * operation is allowed at all, and the collection names on a target decide whether the user may
 * act on that object. PermissionServceImpl is built directly rather than taken from the locator.
 * MockHubCollectionMember objects carry only an id and a set of collection names. The SYSTEM
 * context, the admin user, a GSE token and a context with no token are covered as well.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubNotLoggedInException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class PermissionServceImplTest extends HubServiceTestBase {

    private final PermissionService permissions = new PermissionServceImpl();

    @Test
    public void rolesDecideOperationsAndCollectionsDecideObjects() throws Exception {
        PermissionContext author = userContext("perm_author", "Project Author");
        // The Project Author role grants VIEW_PROJECT but not CREATE_USER.
        assertTrue(permissions.hasPermission(author, SecuredOperation.VIEW_PROJECT));
        assertFalse(permissions.hasPermission(author, SecuredOperation.CREATE_USER));

        MockHubCollectionMember<String> inDefault = new MockHubCollectionMember<String>("a", Collections.singleton("Default Collection"));
        MockHubCollectionMember<String> elsewhere = new MockHubCollectionMember<String>("b", Collections.singleton("Other"));
        // Only the member in Default Collection, the author's collection, passes the filter and
        // the one in Other is dropped. filterHubCollectionsForUser narrows a set of names in the
        // same way.
        List<MockHubCollectionMember<String>> visible =
                permissions.filterByPermission(author, SecuredOperation.VIEW_PROJECT, Arrays.asList(inDefault, elsewhere));
        assertEquals(Collections.singletonList(inDefault), visible);
        assertEquals(Collections.singleton("Default Collection"), permissions.filterHubCollectionsForUser(author,
                SecuredOperation.VIEW_PROJECT, new HashSet<String>(Arrays.asList("Default Collection", "Other"))));
        try {
            // The asserting form throws HubPermissionException for the very member the filter
            // dropped.
            permissions.assertPermissionForTarget(author, SecuredOperation.VIEW_PROJECT, elsewhere);
            fail("object outside the user's collections");
        } catch (HubPermissionException expected) {
        }
    }

    @Test
    public void systemAdminGseAndAnonymousContexts() throws Exception {
        MockHubCollectionMember<String> elsewhere = new MockHubCollectionMember<String>("b", Collections.singleton("Other"));
        // SYSTEM passes the target check for an object in Other, which the author could not reach,
        // yet OPERATION_NEVER_ALLOWED is refused even for SYSTEM.
        assertTrue(permissions.hasPermissionForTarget(SYSTEM, SecuredOperation.DELETE_USER, elsewhere));
        assertFalse(permissions.hasPermission(SYSTEM, SecuredOperation.OPERATION_NEVER_ALLOWED));

        // The admin context is built from the admin user's login record, with null as the second
        // argument, and it may view a project in Other.
        PermissionContext admin = new PermissionContext(AuthenticationToken.makeTokenForUser(
                locator.getUserService().getUserAndRecordLogin("admin")), null);
        assertTrue(permissions.hasPermissionForTarget(admin, SecuredOperation.VIEW_PROJECT, elsewhere));

        // The GSE token may change the GSE password but not list users, and the admin user is
        // refused that same password operation.
        PermissionContext gse = new PermissionContext(AuthenticationToken.makeTokenForGSEUser(), null);
        assertTrue(permissions.hasPermission(gse, SecuredOperation.CHANGE_GSE_USER_PASSWORD));
        assertFalse(permissions.hasPermission(gse, SecuredOperation.LIST_USERS));
        assertFalse(permissions.hasPermission(admin, SecuredOperation.CHANGE_GSE_USER_PASSWORD));

        try {
            // A context with a null token fails with HubNotLoggedInException rather than a
            // permission error.
            permissions.assertPermission(new PermissionContext(null, null), SecuredOperation.VIEW_PROJECT);
            fail("not logged in");
        } catch (HubNotLoggedInException expected) {
        }
    }
}
