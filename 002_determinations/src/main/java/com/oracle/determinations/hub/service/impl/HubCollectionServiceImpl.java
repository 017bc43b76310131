/*
 * Manages hub collections: it creates, edits, enables or disables, deletes and lists them, and
 * reports which projects, deployments, data services and users belong to each. Every public method
 * first asks PermissionService to allow the operation. Single-collection reads also call
 * assertVisible, and listing filters by the names the caller may see. Member lookups load all
 * objects of a kind once into an id-to-name map, then turn each collection's member ids into
 * sorted names. Writes go through addReferences, which merges the collection into each named
 * object's existing set and never removes a membership.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Hub collections: named groups that projects, deployments, data services and users belong to,
 * and through which users are given their roles.
 * <p>
 * A references map names, by kind ({@link #REFERENCE_PROJECTS}, {@link #REFERENCE_DEPLOYMENTS},
 * {@link #REFERENCE_DATA_SERVICES}, {@link #REFERENCE_USERS}), the members of a collection. When
 * a collection is added or edited, the projects, deployments and data services named in its
 * references are put into it (keeping their other collections); users join collections with
 * roles, through the user service, so user references are only read.
 */
public class HubCollectionServiceImpl implements HubCollectionService {

	/**
	 * These keys are read by addReferences from callers' maps and written by getReferenceNames, so
	 * both directions use the same shape.
	 */
	public static final String REFERENCE_PROJECTS = "projects";
	public static final String REFERENCE_DEPLOYMENTS = "deployments";
	public static final String REFERENCE_DATA_SERVICES = "dataservices";
	public static final String REFERENCE_USERS = "users";

	private final HubCollectionDAO hubCollectionDAO;
	private final DataServiceDAO dataServiceDAO;
	private final UserDAO userDAO;
	private final RoleDAO roleDAO;
	private final ProjectDAO projectDAO;
	private final DeploymentDAO deploymentDAO;
	private final PermissionService permissionService;

	public HubCollectionServiceImpl(HubCollectionDAO hubCollectionDAO, DataServiceDAO dataServiceDAO, UserDAO userDAO,
			RoleDAO roleDAO, ProjectDAO projectDAO, DeploymentDAO deploymentDAO, PermissionService permissionService) {
		this.hubCollectionDAO = hubCollectionDAO;
		this.dataServiceDAO = dataServiceDAO;
		this.userDAO = userDAO;
		this.roleDAO = roleDAO;
		this.projectDAO = projectDAO;
		this.deploymentDAO = deploymentDAO;
		this.permissionService = permissionService;
	}

	@Override
	public int addCollection(String name, String description, int status, Map<String, List<String>> references,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		// Permission is checked before validation or lookup, so a caller without it learns nothing
		// about existing names.
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_COLLECTION);
		validate(name, description);
		if (status != HubCollection.STATUS_ENABLED && status != HubCollection.STATUS_DISABLED) {
			throw new InputValidationException(new LocalizableMessage("Unknown collection status {0}", status));
		}
		if (hubCollectionDAO.getCollectionByName(name) != null) {
			throw new InputValidationException(new LocalizableMessage("A collection named {0} already exists", name));
		}
		// The collection is created before references are added, because addReferences assigns
		// membership by collection name.
		int id = hubCollectionDAO.create(new HubCollection(name, description, status));
		addReferences(name, references);
		return id;
	}

	@Override
	public HubCollection getCollectionByName(String name, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		HubCollection collection = hubCollectionDAO.getCollectionByName(name);
		if (collection == null) {
			throw new CollectionNotFoundException(name, "Collection not found");
		}
		// Two checks apply: the operation must be allowed at all, and this particular collection
		// must be among those the caller may see.
		assertVisible(ctx, SecuredOperation.VIEW_COLLECTION, collection.getName());
		return collection;
	}

	@Override
	public HubCollection getCollectionById(int id, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		HubCollection collection = hubCollectionDAO.getCollectionById(id);
		if (collection == null) {
			throw new CollectionNotFoundException("Collection " + id + " not found");
		}
		assertVisible(ctx, SecuredOperation.VIEW_COLLECTION, collection.getName());
		return collection;
	}

	@Override
	public Map<String, List<String>> getReferenceNames(String collectionName, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION_REFERENCES);
		if (hubCollectionDAO.getCollectionByName(collectionName) == null) {
			throw new CollectionNotFoundException(collectionName, "Collection not found");
		}
		assertVisible(ctx, SecuredOperation.VIEW_COLLECTION_REFERENCES, collectionName);
		// Reuses the multi-collection lookups with a one-element list. Each of them also asserts
		// VIEW_COLLECTION, so the caller needs that permission as well.
		List<String> names = Collections.singletonList(collectionName);
		// A LinkedHashMap keeps the kinds in the order projects, deployments, data services,
		// users.
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		result.put(REFERENCE_PROJECTS, valueOrEmpty(getProjectNamesByCollection(names, ctx), collectionName));
		result.put(REFERENCE_DEPLOYMENTS, valueOrEmpty(getDeploymentNamesByCollection(names, ctx), collectionName));
		result.put(REFERENCE_DATA_SERVICES, valueOrEmpty(getDataServiceNamesByCollection(names, ctx), collectionName));
		result.put(REFERENCE_USERS, valueOrEmpty(getUserNamesByCollection(names, ctx), collectionName));
		return result;
	}

	/**
	 * With filterForSelectable, disabled collections are left out. Callers who are not hub
	 * administrators see only the collections they hold a role in.
	 */
	@Override
	public List<HubCollection> getAllCollections(boolean filterForSelectable, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_COLLECTIONS);
		// the storage layer takes the flag as "enabled collections only"
		List<HubCollection> all = hubCollectionDAO.getAllCollections(filterForSelectable);
		// Returns the subset of names the caller may list. The loop below keeps the storage order,
		// so [A, B, C] with visible {A, C} gives [A, C].
		Set<String> visible = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.LIST_COLLECTIONS,
				HubCollection.namesFromHubCollections(all));
		List<HubCollection> result = new ArrayList<HubCollection>();
		for (HubCollection collection : all) {
			if (visible.contains(collection.getName())) {
				result.add(collection);
			}
		}
		return result;
	}

	@Override
	public Map<String, List<String>> getDataServiceNamesByCollection(Collection<String> collectionNames,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		// One pass over all data services lets every collection's ids be resolved without a query
		// per id; ids with no matching service are dropped by namesOf.
		Map<Integer, String> namesById = new HashMap<Integer, String>();
		for (DataService ds : dataServiceDAO.getAll()) {
			namesById.put(ds.getId(), ds.getName());
		}
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		// Keys follow the order of collectionNames; a repeated name is looked up again and
		// overwrites the same key.
		for (String collectionName : collectionNames) {
			result.put(collectionName, namesOf(hubCollectionDAO.getDataServiceIdsForCollection(collectionName), namesById));
		}
		return result;
	}

	@Override
	public Map<String, List<String>> getUserNamesByCollection(Collection<String> collectionNames, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (String collectionName : collectionNames) {
			List<String> names = new ArrayList<String>();
			for (AuthenticationEntity entity : usersOf(collectionName)) {
				names.add(entity.getIdentifier());
			}
			// Identifiers are sorted alphabetically, whatever order the storage returned the user
			// ids in.
			Collections.sort(names);
			result.put(collectionName, names);
		}
		return result;
	}

	@Override
	public List<AuthenticationEntity> getUsersByCollectionName(String collectionName, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		// Needs LIST_USERS rather than VIEW_COLLECTION, and no per-collection visibility check is
		// made here.
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		return usersOf(collectionName);
	}

	/**
	 * Looks up each member user id one at a time; ids whose entity is not found are skipped, and
	 * storage order is kept.
	 */
	private List<AuthenticationEntity> usersOf(String collectionName) throws HubRuntimeException {
		List<AuthenticationEntity> users = new ArrayList<AuthenticationEntity>();
		for (Integer userId : hubCollectionDAO.getUserIdsForCollection(collectionName)) {
			AuthenticationEntity entity = userDAO.getAuthEntityById(userId);
			if (entity != null) {
				users.add(entity);
			}
		}
		return users;
	}

	@Override
	public Map<String, List<String>> getProjectNamesByCollection(Collection<String> collectionNames,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		Map<Integer, String> namesById = new HashMap<Integer, String>();
		for (Project project : projectDAO.getAllProjects()) {
			namesById.put(project.getId(), project.getName());
		}
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (String collectionName : collectionNames) {
			result.put(collectionName, namesOf(hubCollectionDAO.getProjectIdsForCollection(collectionName), namesById));
		}
		return result;
	}

	@Override
	public Map<String, List<String>> getDeploymentNamesByCollection(Collection<String> collectionNames,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_COLLECTION);
		Map<Integer, String> namesById = new HashMap<Integer, String>();
		// Keyed by getIdentity, the same id the collection's deployment ids hold; the name sort of
		// this list does not matter because namesOf sorts again.
		for (Deployment deployment : deploymentDAO.getDeploymentsSortedByName()) {
			namesById.put(deployment.getIdentity(), deployment.getName());
		}
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (String collectionName : collectionNames) {
			result.put(collectionName, namesOf(hubCollectionDAO.getDeploymentIdsForCollection(collectionName), namesById));
		}
		return result;
	}

	@Override
	public void editCollection(int id, String name, String description, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		// With null references, addReferences returns at once, so only the name and description
		// change.
		editCollection(id, name, description, null, ctx);
	}

	@Override
	public void editCollection(int id, String name, String description, Map<String, List<String>> references,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_COLLECTION);
		validate(name, description);
		HubCollection existing = hubCollectionDAO.getCollectionById(id);
		if (existing == null) {
			throw new CollectionNotFoundException("Collection " + id + " not found");
		}
		HubCollection sameName = hubCollectionDAO.getCollectionByName(name);
		// A match on the collection's own id is allowed, so saving without renaming passes this
		// check.
		if (sameName != null && sameName.getId() != id) {
			throw new InputValidationException(new LocalizableMessage("A collection named {0} already exists", name));
		}
		// The status is carried over from the stored row; only changeStatus alters it.
		hubCollectionDAO.update(new HubCollection(id, name, description, existing.getStatus()));
		// References are added under the new name, and only added: objects not listed keep their
		// membership.
		addReferences(name, references);
	}

	@Override
	public void changeStatus(String name, int status, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.CHANGE_COLLECTION_STATUS);
		// The status is checked before the lookup, so an unknown value fails even for a missing
		// collection.
		if (status != HubCollection.STATUS_ENABLED && status != HubCollection.STATUS_DISABLED) {
			throw new InputValidationException(new LocalizableMessage("Unknown collection status {0}", status));
		}
		HubCollection collection = hubCollectionDAO.getCollectionByName(name);
		if (collection == null) {
			throw new CollectionNotFoundException(name, "Collection not found");
		}
		hubCollectionDAO.changeCollectionStatus(collection.getId(), status);
	}

	/**
	 * A collection that projects, deployments or data services still belong to is not removed.
	 */
	@Override
	public void deleteCollection(String name, int id, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.DELETE_COLLECTION);
		HubCollection collection = hubCollectionDAO.getCollectionById(id);
		// Both the id and the name must match the stored row, so a stale name paired with a reused
		// id removes nothing.
		if (collection == null || !collection.getName().equals(name)) {
			throw new CollectionNotFoundException(name, "Collection not found");
		}
		// Only projects, deployments and data services block removal; users holding roles in the
		// collection do not.
		if (!hubCollectionDAO.getProjectIdsForCollection(name).isEmpty()
				|| !hubCollectionDAO.getDeploymentIdsForCollection(name).isEmpty()
				|| !hubCollectionDAO.getDataServiceIdsForCollection(name).isEmpty()) {
			throw new InputValidationException(new LocalizableMessage("Collection {0} is still in use", name));
		}
		// With no user roles in the context, the deletion is recorded with a null user name
		// alongside the current time.
		String userName = ctx.getUserRoles() == null ? null : ctx.getUserRoles().getUserName();
		hubCollectionDAO.deleteCollection(id, userName, new Date());
	}

	// Helpers

	private void assertVisible(PermissionContext ctx, SecuredOperation operation, String collectionName)
			throws HubPermissionException {
		// The filter returns the names the caller may use for this operation, so an empty result
		// means this collection is hidden from them.
		if (permissionService.filterHubCollectionsForUser(ctx, operation, Collections.singleton(collectionName)).isEmpty()) {
			throw new HubPermissionException(new LocalizableMessage("You do not have permission to perform that action"));
		}
	}

	/**
	 * Adds the collection to each referenced object, keeping all its other collections, disabled
	 * ones too (the storage layer's flag means "enabled collections only").
	 */
	private void addReferences(String collectionName, Map<String, List<String>> references) throws HubRuntimeException {
		// Null means leave memberships alone, which the edit overload without references relies
		// on.
		if (references == null) {
			return;
		}
		// Names that match no object are skipped silently. Re-adding a collection an object
		// already has leaves its set unchanged, so repeating a reference is harmless.
		for (String projectName : listOf(references, REFERENCE_PROJECTS)) {
			Project project = projectDAO.findProjectByName(projectName);
			if (project != null) {
				hubCollectionDAO.setCollectionsForProjectId(project.getId(),
						with(HubCollection.namesFromHubCollections(hubCollectionDAO.getCollectionsByProjectId(project.getId(), false)), collectionName));
			}
		}
		for (String deploymentName : listOf(references, REFERENCE_DEPLOYMENTS)) {
			Deployment deployment = deploymentDAO.findDeployment(deploymentName);
			if (deployment != null) {
				hubCollectionDAO.setCollectionsForDeploymentId(deployment.getIdentity(),
						with(HubCollection.namesFromHubCollections(hubCollectionDAO.getCollectionsByDeploymentId(deployment.getIdentity(), false)), collectionName));
			}
		}
		for (String dataServiceName : listOf(references, REFERENCE_DATA_SERVICES)) {
			DataService ds = dataServiceDAO.getByName(dataServiceName);
			if (ds != null) {
				hubCollectionDAO.setCollectionsForDataServiceId(ds.getId(),
						with(HubCollection.namesFromHubCollections(hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), false)), collectionName));
			}
		}
	}

	/**
	 * A missing kind reads as empty, so a map may name only some kinds.
	 */
	private static List<String> listOf(Map<String, List<String>> references, String key) {
		List<String> list = references.get(key);
		return list == null ? Collections.<String>emptyList() : list;
	}

	/**
	 * Copies into a new TreeSet so the set read from storage is not altered. For example, {A, C}
	 * with B gives {A, B, C}, and with A it stays {A, C}.
	 */
	private static SortedSet<String> with(SortedSet<String> names, String name) {
		SortedSet<String> result = new TreeSet<String>(names);
		result.add(name);
		return result;
	}

	/**
	 * Ids absent from the map are dropped and the names sorted, so the output never contains null.
	 */
	private static List<String> namesOf(List<Integer> ids, Map<Integer, String> namesById) {
		List<String> names = new ArrayList<String>();
		for (Integer id : ids) {
			String name = namesById.get(id);
			if (name != null) {
				names.add(name);
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * A fresh mutable list stands in for a missing key, so every kind in getReferenceNames has a
	 * list.
	 */
	private static List<String> valueOrEmpty(Map<String, List<String>> map, String key) {
		List<String> value = map.get(key);
		return value == null ? new ArrayList<String>() : value;
	}

	private static void validate(String name, String description) throws InputValidationException {
		// The minimum is checked on the trimmed name, so surrounding spaces cannot make up the
		// required length. The maximum counts the name as given, spaces included.
		if (name == null || name.trim().length() < MIN_CHARACTERS_NAME || name.length() > MAX_CHARACTERS_NAME) {
			throw new InputValidationException(new LocalizableMessage("A collection name must have {0} to {1} characters",
					MIN_CHARACTERS_NAME, MAX_CHARACTERS_NAME));
		}
		// A null description is allowed; only its length is limited.
		if (description != null && description.length() > MAX_CHARACTERS_DESCRIPTION) {
			throw new InputValidationException(new LocalizableMessage("A collection description can have at most {0} characters",
					MAX_CHARACTERS_DESCRIPTION));
		}
	}
}
