/*
 * Manages projects, their versions and object locks in the hub repository. Each operation follows
 * the same order: an operation-level permission check, then loading the project and its collection
 * names, then a per-project check against those collections, and only then the DAO call. The
 * collection names must be filled in before any per-object check, because that check matches the
 * caller's roles against them. Collection assignment, on creation and later, keeps only
 * collections the caller may edit projects in and refuses an empty result. Deleted projects are
 * renamed rather than removed, which frees the name.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.exception.ProjectTooLargeException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Projects kept in the hub's repository: each project has numbered versions (snapshots of its
 * files with the objects changed since the version before), per-object locks held by authoring
 * work sites, and belongs to collections that decide who may see it.
 */
public class ProjectServiceImpl implements ProjectService {

	/** Longest project name accepted. */
	public static final int MAX_CHARACTERS_PROJECT_NAME = 127;

	/**
	 * Converts the configured megabyte limit to bytes; for example, a limit of 10 allows at most
	 * 10,485,760 bytes.
	 */
	private static final int BYTES_PER_MEGABYTE = 1024 * 1024;

	private final ProjectDAO projectDAO;
	private final SnapshotDAO snapshotDAO;
	private final UserDAO userDAO;
	private final HubCollectionDAO hubCollectionDAO;
	private final PermissionService permissionService;
	private final ConfigPropertyService configPropertyService;

	public ProjectServiceImpl(ProjectDAO projectDAO, SnapshotDAO snapshotDAO, UserDAO userDAO,
			HubCollectionDAO hubCollectionDAO, PermissionService permissionService,
			ConfigPropertyService configPropertyService) {
		this.projectDAO = projectDAO;
		this.snapshotDAO = snapshotDAO;
		this.userDAO = userDAO;
		this.hubCollectionDAO = hubCollectionDAO;
		this.permissionService = permissionService;
		this.configPropertyService = configPropertyService;
	}

	/**
	 * Null when there is no such project or the caller may not see it.
	 */
	@Override
	public Project findProjectByName(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_PROJECT);
		Project project = projectDAO.findProjectByName(name);
		if (project == null) {
			return null;
		}
		// Collections are loaded before filtering; without them the per-object check would find no
		// collection for the caller to hold a role on.
		populateCollections(project);
		// Returns null when the caller lacks the role on all of the project's collections, so an
		// unseen project looks the same as a missing one.
		return permissionService.filterByPermission(ctx, SecuredOperation.VIEW_PROJECT, project);
	}

	@Override
	public Project getProjectByName(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Project project = findProjectByName(name, ctx);
		if (project == null) {
			throw new ProjectNotFoundException(name);
		}
		return project;
	}

	@Override
	public List<Project> getAllProjects(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_PROJECTS);
		List<Project> projects = projectDAO.getAllProjects();
		// Each project costs one collection lookup, so the number of queries grows with the
		// project count.
		for (Project project : projects) {
			populateCollections(project);
		}
		return permissionService.filterByPermission(ctx, SecuredOperation.LIST_PROJECTS, projects);
	}

	/**
	 * The project is kept, renamed out of the way so its name can be used again.
	 */
	@Override
	public void deleteProject(String name, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// Requires VIEW_PROJECT first: a project the caller cannot see is reported as not found,
		// not as forbidden.
		Project project = getProjectByName(name, ctx);
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_PROJECT, project);
		// The same instant goes into the renamed name and the deletion time, so the two agree.
		Date now = new Date();
		projectDAO.deleteProject(project.getId(), deletedName(name, project.getId(), now), now);
	}

	@Override
	public int getUploadsSince(Date d, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_PROJECTS);
		return projectDAO.getUploadsSince(d);
	}

	@Override
	public Project createProject(String name, String description, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		return createProject(name, description, null, ctx);
	}

	/**
	 * With no collections given, the project goes into every collection the caller may edit
	 * projects in.
	 */
	@Override
	public Project createProject(String name, String description, Collection<String> collectionNames,
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// Checks run before anything is written: permission, then name rules, then duplicates. A
		// failure leaves the repository unchanged.
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_PROJECT);
		validateName(name);
		if (projectDAO.findProjectByName(name) != null) {
			throw new InputValidationException(new LocalizableMessage("A project named {0} already exists", name));
		}
		Collection<String> wanted = collectionNames;
		if (wanted == null || wanted.isEmpty()) {
			wanted = new ArrayList<String>();
			// With no collections requested, every collection is a candidate; the filter below
			// then keeps only those the caller may edit in.
			for (HubCollection collection : hubCollectionDAO.getAllCollections(true)) {
				wanted.add(collection.getName());
			}
		}
		SortedSet<String> permitted = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.EDIT_PROJECT, wanted);
		// Refused before the project row is created, so no project is ever stored without a
		// collection.
		if (permitted.isEmpty()) {
			throw new InputValidationException(new LocalizableMessage("The project must belong to a collection"));
		}
		Project project = projectDAO.createProject(name, description);
		hubCollectionDAO.setCollectionsForProjectId(project.getId(), permitted);
		// Set on the returned object so the caller need not reload it to learn its collections.
		project.setCollectionNames(permitted);
		return project;
	}

	@Override
	public List<ProjectVersion> getAllProjectVersions(int projectId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.LIST_PROJECT_VERSIONS, ctx);
		return projectDAO.getProjectVersions(projectId);
	}

	/**
	 * checkSum is the version the snapshot was made from (-1 for a project with no version yet);
	 * the upload is refused when another version has been made since.
	 */
	@Override
	public ProjectVersion createVersion(int projectId, int checkSum, byte[] snapshot, Map<String, ChangeType> changes,
			String commitMessage, String producerVersion, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.CREATE_PROJECT_VERSION, ctx);
		Integer maxMegabytes = configPropertyService._getDeploymentMaxSize();
		// A missing, zero or negative limit turns the size check off. For example, with a limit of
		// 1, a snapshot of 1,048,577 bytes is refused and one of 1,048,576 bytes is accepted.
		if (maxMegabytes != null && maxMegabytes > 0 && snapshot.length > maxMegabytes * BYTES_PER_MEGABYTE) {
			throw new ProjectTooLargeException(snapshot.length, maxMegabytes * BYTES_PER_MEGABYTE);
		}
		// A null change map is passed on as an empty map, so the DAO never receives null.
		Map<String, ChangeType> changeMap = changes == null ? Collections.<String, ChangeType>emptyMap() : changes;
		return projectDAO.createVersion(projectId, checkSum, snapshot, changeMap, commitMessage, userName(ctx), producerVersion);
	}

	@Override
	public boolean trySetObjectStatus(int projectId, String objectName, WorkSite workSite, boolean lockObject,
			boolean force, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.EDIT_PROJECT, ctx);
		// userId throws when the caller is not a stored hub user, so only such users can lock or
		// unlock objects.
		return projectDAO.trySetObjectStatus(projectId, objectName, workSite, lockObject, force, userId(ctx));
	}

	@Override
	public Map<String, ChangeType> getChangedObjects(int projectId, int version1, int version2, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.VIEW_PROJECT, ctx);
		return projectDAO.getChangedObjects(projectId, version1, version2);
	}

	@Override
	public Map<String, WorkSite> getAuthoringStatus(int projectId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.VIEW_PROJECT, ctx);
		return projectDAO.getAuthoringStatus(projectId);
	}

	@Override
	public Map<String, WorkSite> getAuthoringStatus(String projectName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// Called only for its checks: it throws when the project is missing or hidden from the
		// caller. The project it returns is not used.
		getProjectByName(projectName, ctx);
		return projectDAO.getAuthoringStatus(projectName);
	}

	@Override
	public void releaseAllObjects(int projectId, WorkSite workSite, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.EDIT_PROJECT, ctx);
		projectDAO.releaseAllObjects(projectId, workSite);
	}

	@Override
	public String getSnapshotAsBase64(int projectId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.VIEW_PROJECT, ctx);
		return snapshotDAO.getProjectVersionAsBase64(projectId, versionId);
	}

	@Override
	public ByteBuffer getSnapshotAsByteBuffer(int projectId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.VIEW_PROJECT, ctx);
		byte[] bytes = snapshotDAO.getProjectVersionAsByteArray(projectId, versionId);
		// ByteBuffer.wrap shares the DAO's array and does not copy it; a missing snapshot gives
		// null, not an empty buffer.
		return bytes == null ? null : ByteBuffer.wrap(bytes);
	}

	@Override
	public void setCollectionsForProject(int projectId, Set<String> collectionNames, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		assertProjectPermission(projectId, SecuredOperation.EDIT_PROJECT, ctx);
		// Names the caller may not edit in are dropped without error; only an empty result is
		// refused, and the project's current collections are then left as they were.
		SortedSet<String> permitted = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.EDIT_PROJECT, collectionNames);
		if (permitted.isEmpty()) {
			throw new InputValidationException(new LocalizableMessage("The project must belong to a collection"));
		}
		hubCollectionDAO.setCollectionsForProjectId(projectId, permitted);
	}

	// Helpers

	private void populateCollections(Project project) throws HubRuntimeException {
		project.setCollectionNames(HubCollection.namesFromHubCollections(
				hubCollectionDAO.getCollectionsByProjectId(project.getId(), true)));
	}

	/**
	 * Checks the operation on the project with this id, which must exist.
	 */
	private Project assertProjectPermission(int projectId, SecuredOperation operation, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, operation);
		// Finds the project by scanning the full project list, so each check reads every project.
		for (Project project : projectDAO.getAllProjects()) {
			if (project.getId() == projectId) {
				populateCollections(project);
				// Returns the project once the check passes, or throws HubPermissionException when
				// the caller lacks the role on all of its collections.
				return permissionService.assertPermissionForTarget(ctx, operation, project);
			}
		}
		throw new ProjectNotFoundException("No project with id " + projectId, String.valueOf(projectId));
	}

	private static void validateName(String name) throws InputValidationException {
		// Whitespace is trimmed only for the emptiness test: "   " is refused, but the length
		// limit counts the untrimmed name, so 128 characters are refused even when some are
		// spaces.
		if (name == null || name.trim().length() == 0 || name.length() > MAX_CHARACTERS_PROJECT_NAME) {
			throw new InputValidationException(new LocalizableMessage("A project name must have 1 to {0} characters",
					MAX_CHARACTERS_PROJECT_NAME));
		}
		for (char c : name.toCharArray()) {
			// Any character listed in INVALID_PROJECT_NAME_CHARS rejects the whole name.
			if (INVALID_PROJECT_NAME_CHARS.indexOf(c) >= 0) {
				throw new InputValidationException(new LocalizableMessage("A project name cannot contain {0}",
						INVALID_PROJECT_NAME_CHARS));
			}
		}
	}

	/**
	 * The name a deleted project is kept under: unique, and holding characters no live project
	 * name may hold.
	 */
	static String deletedName(String name, int id, Date when) {
		// For example, name "Benefits", id 42 and time 1000 give "Benefits:deleted:42:1000".
		String suffix = ":deleted:" + id + ":" + when.getTime();
		// Keeps the result within the name limit by cutting the original name. With a 20-character
		// suffix and a 120-character name, 140 exceeds 127, so the first 107 characters are kept.
		String base = name.length() + suffix.length() > MAX_CHARACTERS_PROJECT_NAME
				? name.substring(0, MAX_CHARACTERS_PROJECT_NAME - suffix.length()) : name;
		return base + suffix;
	}

	private static String userName(PermissionContext ctx) {
		// Contexts without a token, such as the internal system context, give a null user name.
		return ctx.getUserRoles() == null ? null : ctx.getUserRoles().getUserName();
	}

	private int userId(PermissionContext ctx) throws HubRuntimeException {
		String name = userName(ctx);
		User user = name == null ? null : userDAO.getUserByName(name);
		if (user == null) {
			// Thrown both when the context has no user name and when no stored user has that name.
			throw new HubServiceException("Objects can only be locked by a hub user");
		}
		return user.getId();
	}
}
