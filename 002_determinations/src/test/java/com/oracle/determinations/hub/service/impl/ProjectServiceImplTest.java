/*
 * Checks project versioning and authoring locks. Each version is created against a base version
 * number, with the archive and a map of changed object names. The service keeps every snapshot and
 * reports what changed between two versions. Object locks belong to one work site and are released
 * together, and deleting a project frees its name for reuse.
 */
package com.oracle.determinations.hub.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.testsupport.HubServiceTestBase;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ProjectServiceImplTest extends HubServiceTestBase {

    @Test
    public void projectVersionsKeepSnapshotsAndChanges() throws Exception {
        PermissionContext author = userContext("proj_author", "Project Author");
        ProjectService projects = locator.getProjectService();
        Project project = projects.createProject("Benefits", "benefit rules", author);
        // A newly created project belongs to Default Collection only.
        assertEquals(Collections.singleton("Default Collection"), projects.getProjectByName("Benefits", author).getCollectionNames());

        byte[] v1 = zip("rules.docx", "first");
        // A base of -1 marks the first upload, which becomes version 1 and records the author's
        // user name.
        ProjectVersion first = projects.createVersion(project.getId(), -1, v1,
                Collections.singletonMap("rules.docx", ChangeType.ADD), "first", "12.2.9", author);
        assertEquals(1, first.getVersionNumber());
        assertEquals("proj_author", first.getCreatorUserName());
        try {
            // A second upload that still claims base -1 after version 1 exists throws
            // HubRuntimeException. The next upload succeeds because it names base 1.
            projects.createVersion(project.getId(), -1, v1, Collections.<String, ChangeType>emptyMap(), "stale", "12.2.9", author);
            fail("not reconciled with version 1");
        } catch (HubRuntimeException expected) {
        }
        byte[] v2 = zip("rules.docx", "second");
        projects.createVersion(project.getId(), 1, v2, Collections.singletonMap("rules.docx", ChangeType.MODIFY), "second", "12.2.9", author);

        // The snapshot comes back as a ByteBuffer; sizing the array by remaining() and copying
        // with get yields exactly the bytes uploaded as version 2.
        ByteBuffer snapshot = projects.getSnapshotAsByteBuffer(project.getId(), 2, author);
        byte[] bytes = new byte[snapshot.remaining()];
        snapshot.get(bytes);
        assertArrayEquals(v2, bytes);
        Map<String, ChangeType> changed = projects.getChangedObjects(project.getId(), 1, 2, author);
        // The comparison goes through value() rather than comparing the ChangeType objects
        // directly.
        assertEquals(ChangeType.MODIFY.value(), changed.get("rules.docx").value());
        assertEquals(2, projects.getAllProjectVersions(project.getId(), author).size());
        // The latest version number follows the uploads, 2 here.
        assertEquals(Integer.valueOf(2), projects.findProjectByName("Benefits", author).getLatestVersionNumber());
    }

    @Test
    public void objectLocksBelongToOneWorkSite() throws Exception {
        PermissionContext author = userContext("lock_author", "Project Author");
        ProjectService projects = locator.getProjectService();
        Project project = projects.createProject("Locks", null, author);
        // The two work sites share path and user and differ only in the first argument, which
        // getMachine reports. That difference alone makes them separate lock holders.
        WorkSite mine = new WorkSite("pc1", "c:/work", "lock_author");
        WorkSite other = new WorkSite("pc2", "c:/work", "lock_author");
        assertTrue(projects.trySetObjectStatus(project.getId(), "rules.docx", mine, true, false, author));
        // The second site cannot take an object the first already holds, and the stored status
        // keeps the holder's machine, pc1.
        assertFalse(projects.trySetObjectStatus(project.getId(), "rules.docx", other, true, false, author));
        assertEquals("pc1", projects.getAuthoringStatus(project.getId(), author).get("rules.docx").getMachine());
        // Releasing everything for the holding site leaves no status, read here through the
        // overload that takes the project name.
        projects.releaseAllObjects(project.getId(), mine, author);
        assertTrue(projects.getAuthoringStatus("Locks", author).isEmpty());

        projects.deleteProject("Locks", author);
        assertNull(projects.findProjectByName("Locks", author));
        // After deletion, the same name can be used for a new project without error.
        projects.createProject("Locks", "name free again", author);
    }
}
