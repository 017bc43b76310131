package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.model.Role;

import java.util.Objects;
import java.util.Set;

/**
 * An enum representing all secured operations in the REST API which require
 * authentication and authorization.
 */
public enum SecuredOperation {

	/**
	 * Create user - accessible by admin
	 */
	CREATE_USER(4, CrudType.CREATE),

	/**
	 * Edit user - accessible by admin
	 */
	EDIT_USER(4, CrudType.UPDATE),

	/**
	 * Activate or deactivate user - accessible by admin
	 */
	CHANGE_USER_STATUS(4, CrudType.UPDATE),

	/**
	 * Change a user's roles - accessible by admin
	 */
	CHANGE_USER_ROLES(4, CrudType.UPDATE),

	/**
	 * Delete user - accessible by admin
	 */
	DELETE_USER(4, CrudType.DELETE),

	/**
	 * Reset a given user's password - accessible by admin
	 */
	RESET_PASSWORD(4, CrudType.UPDATE),

	/**
	 * Update user details - accessible by authors and admin, excluding list of
	 * roles/admin status field which is not accessible by authors
	 */
	SELF_UPDATE_DETAILS(31,
			CrudType.UPDATE),

	/**
	 * Get list of all users - accessible by admin
	 */
	LIST_USERS(4, CrudType.LIST),

	/**
	 * Generic access to Rules Management (view user details etc.) - accessible by
	 * admin
	 */
	USERS_SUMMARY(4, CrudType.READ),

	/**
	 * Generate password - accessible by admin
	 */
	GENERATE_PASSWORD(4, CrudType.CREATE),

	/**
	 * View user details - accessible by admin
	 */
	VIEW_USER_DETAILS(4, CrudType.READ),

	/**
	 * View details of the user currently using the session (used for the profile)
	 * - accessible by authors, librarians and admins
	 */
	SELF_VIEW_DETAILS(31, CrudType.READ),

	/**
	 * Create Data Service - accessible by admin
	 */
	CREATE_DATASERVICE(4, CrudType.CREATE),

	/**
	 * Delete Data Service - accessible by admin
	 */
	DELETE_DATASERVICE(4, CrudType.DELETE),

	/**
	 * Edit Data Service - accessible by admin
	 */
	EDIT_DATASERVICE(4, CrudType.UPDATE),

	/**
	 * Get data service using URI - accessible by admin
	 */
	VIEW_DATASERVICE(4, CrudType.READ),

	/**
	 * View a minimal set of data services details for authoring
	 */
	VIEW_DATASERVICE_FOR_AUTHORING(
			3, CrudType.READ),

	/**
	 * Update password policies - accessible by admin
	 */
	UPDATE_PASSWORD_POLICIES(4, CrudType.UPDATE),

	/**
	 * View password policies - accessible by admin
	 */
	VIEW_PASSWORD_POLICIES(4, CrudType.READ),

	/**
	 * View data server detail - accessible by admin
	 */
	VIEW_DATASERVICE_DETAIL(4, CrudType.READ),

	/**
	 * List all data services - accessible by authors, librarians and admins
	 */
	LIST_DATASERVICES(31, CrudType.LIST),
	
	/**
	 * List all data services accessible for authoring
	 */
	LIST_DATASERVICES_FOR_AUTHORING(
			3, CrudType.LIST),

	/**
	 * Get deployment details.
	 */
	VIEW_DEPLOYMENT_DETAIL(19, CrudType.READ),

	/**
	 * Get list of all deployments but only including those with statuses included in
	 * query.
	 */
	LIST_DEPLOYMENTS(7, CrudType.LIST),

	/**
	 * Get the definition snapshot for the deployment specified by id.
	 */
	VIEW_DEPLOYMENT_SNAPSHOT(3, CrudType.READ),

	/**
	 * Create a deployment definition snapshot for the deployment specified by id.
	 */
	CREATE_DEPLOYMENT_SNAPSHOT(3, CrudType.CREATE),

	/**
	 * Delete a deployment definition snapshot for the deployment specified by id.
	 */
	DELETE_DEPLOYMENT_SNAPSHOT(2, CrudType.DELETE),

	/**
	 * Activate/Make active a model deployment request.
	 */
	ACTIVATE_DEPLOYMENT(2, CrudType.UPDATE),

	/**
	 * De-Activate/Make inactive a model deployment request.
	 */
	DEACTIVATE_DEPLOYMENT(2, CrudType.UPDATE),

	/**
	 * Set the legacy mode indicator for a model deployment.
	 */
	SET_DEPLOYMENT_LEGACY_MODE(2, CrudType.UPDATE),

	/**
	 * Delete a model deployment request.
	 */
	DELETE_DEPLOYMENT(2, CrudType.DELETE),

	/**
	 * Change the model deployed for a deployment.
	 */
	CHANGE_DEPLOYMENT_MODEL(4, CrudType.UPDATE),

	/**
	 * Gets the metadata for a mobile deployment.
	 */
	VIEW_MOBILE_DEPLOYMENT(19, CrudType.READ),

	/**
	 * Downloads a mobile deployment to the client.
	 */
	DOWNLOAD_MOBILE_DEPLOYMENT(18, CrudType.READ),

	/**
	 * Get a list of all mobile deployments.
	 */
	LIST_MOBILE_DEPLOYMENTS(19, CrudType.LIST),

	/**
	 * Set deployment channels.
	 */
	SET_DEPLOYMENT_CHANNELS(4, CrudType.CREATE),

	/**
	 * View deployment channels.
	 */
	VIEW_DEPLOYMENT_CHANNELS(7, CrudType.READ),

	/**
	 * List all deployment statistics.
	 */
	LIST_DEPLOYMENT_STATISTICS(3, CrudType.LIST),

	/**
	 * View deployment statistics.
	 */
	VIEW_DEPLOYMENT_STATISTICS(3, CrudType.READ),

	/**
	 * Update the deployment statistics chart config.
	 */
	UPDATE_DEPLOYMENT_STATISTICS_CHART(3, CrudType.UPDATE),

	/**
	 * List all log entries. Callable only by admins.
	 */
	LIST_ALL_LOG_ENTRIES(4, CrudType.LIST),

	/**
	 * Get the count of log entries for the current user.
	 */
	GET_LOG_ENTRY_COUNT(31, CrudType.READ),

	/**
	 * Update a given web service API.
	 */
	UPDATE_WEB_SERVICE_API(4, CrudType.UPDATE),

	/**
	 * Set whitelisted domain name for CORS requests
	 */
	UPDATE_INTERVIEW_CORS_WHITELIST(4, CrudType.UPDATE),

	/**
	 * View a project.
	 */
	VIEW_PROJECT(1, CrudType.READ),

	/**
	 * Edit a project.
	 */
	EDIT_PROJECT(1, CrudType.UPDATE),

	/**
	 * Delete a project (and all its versions, storages, validations plugins and project specs).
	 */
	DELETE_PROJECT(1, CrudType.DELETE),

	/**
	 * List all projects.
	 */
	LIST_PROJECTS(5, CrudType.LIST),

	/**
	 * Create a project version snapshot.
	 */
	CREATE_PROJECT_VERSION(3, CrudType.CREATE),

	/**
	 * List project version snapshots.
	 */
	LIST_PROJECT_VERSIONS(1, CrudType.LIST),

	/**
	 * List all collections.
	 */
	LIST_COLLECTIONS(31,
			CrudType.LIST),
	
	/**
	 * Create a new collection.
	 */
	CREATE_COLLECTION(4,
			CrudType.CREATE),

	/**
	 * Edit a collection.
	 */
	EDIT_COLLECTION(4,
			CrudType.UPDATE),

	/**
	 * Activate or Deactivate a collection.
	 */
	CHANGE_COLLECTION_STATUS(4,
			CrudType.UPDATE),

	/**
	 * Delete a collection.
	 */
	DELETE_COLLECTION(4,
			CrudType.DELETE),

	/**
	 * View a collection.
	 */
	VIEW_COLLECTION(31,
			CrudType.READ),
	
	/**
	 * View a description of a Project's reference to a specified Collection.
	 */
	VIEW_COLLECTION_REFERENCES(4,
			CrudType.READ),

	/**
	 * List registered certificate metadata.
	 */
	LIST_CERTIFICATE_METADATA(4, CrudType.LIST),

	/**
	 * Create a certificate entry.
	 */
	CREATE_CERTIFICATE(4, CrudType.CREATE),

	/**
	 * Update an existing certificate.
	 */
	UPDATE_CERTIFICATE(4, CrudType.UPDATE),

	/**
	 * Delete a known certificate.
	 */
	DELETE_CERTIFICATE(4, CrudType.DELETE),

	/**
	 * Retrieve certificate.
	 */
	VIEW_CERTIFICATE(4, CrudType.READ),	

	/**
	 * Verify certificate.
	 */
	VERIFY_CERTIFICATE(4, CrudType.READ),

	/**
	 * Change all user passwords. No role bits are set.
	 */
	CHANGE_ALL_USER_PASSWORDS(0, CrudType.UPDATE),

	/**
	 * Change password for gse user. No role bits are set.
	 */
	CHANGE_GSE_USER_PASSWORD(0, CrudType.UPDATE),

	/**
	 * Change/switch over for the Identity Management model.
	 */
	CHANGE_IDENTITY_MANAGEMENT(4, CrudType.UPDATE),

	/**
	 * Placeholder operation using the dummy CRUD type.
	 */
	OPERATION_NEVER_ALLOWED(0, CrudType.DUMMY);

	private final int roleBits;
	private final CrudType crudType;

	/**
	 * The CRUD type is required. A null value fails while the enum class loads, which stops every
	 * operation from being usable, so DUMMY is the value to use when no real type fits.
	 */
	SecuredOperation(final int roleBits, final CrudType crudType) {
		this.roleBits = roleBits;
		this.crudType = Objects.requireNonNull(crudType, "CRUD type cannot be null (try DUMMY)");
	}

	/**
	 * The raw mask. getRoles() works out the role names from it on each call.
	 */
	public int getRoleBits() {
		return roleBits;
	}

	/**
	 * Get the set of roles allowed to perform this operation.
	 * 
	 * @return the set of roles allowed to perform this operation
	 */
	public Set<String> getRoles() {
		// A new lookup is made on every call. Whether the returned set can be changed, or is
		// shared between calls, is up to Role.roleSetForBits.
		return Role.roleSetForBits(roleBits);
	}

	public CrudType getCrudType() {
		return crudType;
	}

}
