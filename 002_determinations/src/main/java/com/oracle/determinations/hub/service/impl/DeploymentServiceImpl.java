/*
 * Manages deployments and their versions. Uploads become stored versions, one version per
 * deployment is activated on a set of channels, and summaries, histories, snapshots and rulebases
 * are read back. Most public methods start from getDeploymentSummary, which asserts view
 * permission, treats deleted deployments as absent, fills in collection names and checks the
 * caller's right to that deployment; an operation-specific target check follows. Collections drive
 * both permissions and enforced channels. After a state change, when memcached is enabled, an
 * asynchronous added, updated, removed or compatibility message is sent.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.exception.ProjectTooLargeException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.RulebaseDAOImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Deployments: named policy models that the runtimes serve. Each upload of a project is a new
 * numbered version of its deployment (a snapshot of the project archive); one version at a time is
 * activated, on the chosen channels (interview, web service, JavaScript sessions, mobile).
 * Activation turns the version's compiled rulebase into the form the runtimes load. Runtimes hear
 * about changes through memcached when it is enabled, and by polling the database otherwise.
 */
public class DeploymentServiceImpl implements DeploymentService {

	private static final Logger log = Logger.getLogger(DeploymentServiceImpl.class);

	private final DeploymentDAO deploymentDAO;
	private final UserDAO userDAO;
	private final HubCollectionDAO hubCollectionDAO;
	private final RulebaseDAO rulebaseDAO;
	private final SnapshotDAO snapshotDAO;
	private final MemcachedDAO memcachedDAO;
	private final ConfigPropertyDAO configPropertyDAO;
	private final DataServiceDAO dataServiceDAO;
	private final PermissionService permissionService;

	public DeploymentServiceImpl(DeploymentDAO deploymentDAO, UserDAO userDAO, HubCollectionDAO hubCollectionDAO,
			RulebaseDAO rulebaseDAO, SnapshotDAO snapshotDAO, MemcachedDAO memcachedDAO,
			ConfigPropertyDAO configPropertyDAO, DataServiceDAO dataServiceDAO, PermissionService permissionService) {
		this.deploymentDAO = deploymentDAO;
		this.userDAO = userDAO;
		this.hubCollectionDAO = hubCollectionDAO;
		this.rulebaseDAO = rulebaseDAO;
		this.snapshotDAO = snapshotDAO;
		this.memcachedDAO = memcachedDAO;
		this.configPropertyDAO = configPropertyDAO;
		this.dataServiceDAO = dataServiceDAO;
		this.permissionService = permissionService;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Versions

	@Override
	public DeploymentVersion createDeploymentVersion(String deploymentName, String projectName, String description,
			Collection<String> collectionNames, byte[] bytes, String opaVersion, Integer versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// Wraps the array and passes no version comment, so the description also becomes the
		// version's description. The opaVersion and collectionNames arguments swap positions
		// between the two overloads.
		return createDeploymentVersion(deploymentName, projectName, description, opaVersion, collectionNames,
				ByteBuffer.wrap(bytes), null, versionId, ctx);
	}

	/**
	 * Creates the deployment when it does not exist yet (in the given collections, or in all the
	 * caller may deploy to). The version is activatable when the archive holds a compiled rulebase
	 * that loads. versionId is the deployment version the caller expects to follow (null when not
	 * checked); the upload is refused when another version has been made since.
	 */
	@Override
	public DeploymentVersion createDeploymentVersion(String deploymentName, String projectName, String description,
			String opaVersion, Collection<String> collectionNames, ByteBuffer buf, String versionComment, Integer versionId,
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// The name, description and version string are validated before the archive is copied or
		// sized, and all of that happens before any storage change.
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT);
		validateName(deploymentName);
		if (description != null && description.length() > MAX_CHARACTERS_DESCRIPTION) {
			throw new InputValidationException(new LocalizableMessage("A description can have at most {0} characters",
					MAX_CHARACTERS_DESCRIPTION));
		}
		if (opaVersion != null && opaVersion.length() > MAX_CHARACTERS_OPA_VERSION) {
			throw new InputValidationException(new LocalizableMessage("Invalid version {0}", opaVersion));
		}
		// Copies the buffer's remaining bytes through a duplicate, so the caller's buffer keeps
		// its position.
		byte[] bytes = new byte[buf.remaining()];
		buf.duplicate().get(bytes);
		// Example: a configured maximum of 10 megabytes gives a limit of 10485760 bytes, and an
		// archive of 10485761 bytes is refused.
		int limit = getMaxSizeBytes();
		if (bytes.length > limit) {
			throw new ProjectTooLargeException(bytes.length, limit);
		}

		Deployment deployment = deploymentDAO.findDeployment(deploymentName);
		if (deployment == null) {
			// Collections are resolved and checked before the insert, so an upload with no usable
			// collection leaves no deployment row behind.
			SortedSet<String> collections = permittedCollections(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, collectionNames);
			int id = deploymentDAO.insertDeployment(deploymentName, description);
			hubCollectionDAO.setCollectionsForDeploymentId(id, collections);
			// Re-read by the new id, so the rest of the method works with the stored deployment.
			deployment = deploymentDAO.findDeployment(id);
		} else {
			// The target check below receives the deployment with its collection names filled in,
			// as every target check in this class does.
			populateCollections(deployment);
			permissionService.assertPermissionForTarget(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, deployment);
			// The expected number must be exactly one more than the stored version count. Example:
			// with 3 versions, passing 4 succeeds and passing 3 is refused because a version was
			// made since the caller looked; null skips the check.
			if (versionId != null && versionId.intValue() != deploymentDAO.getDeploymentVersionCount(deployment.getIdentity()) + 1) {
				throw new HubServiceException("Deployment '" + deploymentName + "' has a newer version than expected");
			}
		}

		DeploymentVersion version = new DeploymentVersion();
		version.setDeploymentId(deployment.getIdentity());
		version.setCreatorUserName(userName(ctx));
		version.setOpaVersion(opaVersion);
		// A version comment takes precedence over the deployment description.
		version.setDescription(versionComment != null ? versionComment : description);
		version.setSnapshotDate(new Date());
		// Whether a version can be activated is fixed once, at upload, by trying to load the
		// rulebase from the archive.
		version.setActivatable(holdsRulebase(bytes));
		version.setDataServiceUsed(DeploymentVersion.DATA_SERVICE_USED_UNKNOWN);
		deploymentDAO.createVersion(version, bytes);
		// Collection names are attached only to the returned object, after the DAO write.
		version.setCollectionNames(deployment.getCollectionNames());
		return version;
	}

	/**
	 * Only a HubStorageException from the load counts as not activatable; any other exception
	 * propagates out of the upload.
	 */
	private static boolean holdsRulebase(byte[] projectData) {
		try {
			RulebaseDAOImpl.getInterviewFromProjectData(projectData);
			return true;
		} catch (HubStorageException e) {
			log.debug("Project holds no loadable rulebase: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The deployment size limit in bytes: the configured maximum in megabytes, else PROJECT_LIMIT.
	 */
	private int getMaxSizeBytes() throws HubStorageException {
		Property p = configPropertyDAO.getProperty(ConfigPropertyService.PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES, false);
		// A missing, null, zero or negative setting falls back to PROJECT_LIMIT.
		if (p != null && !p.isValueNull() && p.getIntegerValue() > 0) {
			return p.getIntegerValue() * 1024 * 1024;
		}
		return PROJECT_LIMIT;
	}

	@Override
	public DeploymentVersion getDeploymentVersion(int deploymentId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// versionId is a version number within the deployment and is looked up by number, whereas
		// getActivatedDeploymentVersion looks a version up by its database id.
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		DeploymentVersion version = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), versionId);
		if (version != null) {
			version.setCollectionNames(deployment.getCollectionNames());
		}
		return version;
	}

	@Override
	public DeploymentVersion getActivatedDeploymentVersion(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		// Returns null when nothing is activated, rather than throwing.
		if (deployment.getActivatedVersionId() == null) {
			return null;
		}
		DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
		if (version != null) {
			version.setCollectionNames(deployment.getCollectionNames());
		}
		return version;
	}

	/**
	 * Deployment name to activated version number, for those of the given deployments that are
	 * activated and visible to the caller.
	 */
	@Override
	public Map<String, Integer> getActivatedDeploymentVersions(Collection<Deployment> deployments, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// A failed general permission throws. By contrast, a deployment the caller cannot see is
		// skipped silently, as are inactive ones and any whose activated version is not found.
		// Collections are loaded only when the passed object lacks them.
		permissionService.assertPermission(ctx, SecuredOperation.LIST_DEPLOYMENTS);
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Deployment deployment : deployments) {
			if (deployment.getActivatedVersionId() == null) {
				continue;
			}
			if (deployment.getCollectionNames() == null) {
				populateCollections(deployment);
			}
			if (!permissionService.hasPermissionForTarget(ctx, SecuredOperation.LIST_DEPLOYMENTS, deployment)) {
				continue;
			}
			DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deployment.getActivatedVersionId());
			if (version != null) {
				result.put(deployment.getName(), version.getDeploymentVersion());
			}
		}
		return result;
	}

	@Override
	public byte[] getDeploymentSnapshot(String deploymentName, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		// Reading the archive needs its own permission on top of viewing the deployment.
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_SNAPSHOT, deployment);
		return snapshotDAO.getDeploymentVersion(deploymentName, versionId);
	}

	@Override
	public RulebaseData getActivatedRulebase(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		RulebaseData data = rulebaseDAO.getActivatedRulebaseByDeploymentName(deploymentName, true);
		if (data != null) {
			data.setCollectionNames(deployment.getCollectionNames());
		}
		return data;
	}

	@Override
	public RulebaseData getRulebase(String deploymentName, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		RulebaseData data = rulebaseDAO.getRulebaseVersionIfActivatable(deploymentName, versionId);
		if (data != null) {
			data.setCollectionNames(deployment.getCollectionNames());
		}
		return data;
	}

	@Override
	public void deleteDeploymentVersion(int deploymentId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_DEPLOYMENT_SNAPSHOT, deployment);
		// Looked up by number, then compared with the activated version by database id, because
		// getActivatedVersionId holds an id.
		DeploymentVersion version = deploymentDAO.getDeploymentVersionByNumber(deploymentId, versionId);
		if (version == null) {
			throw new HubServiceException("Deployment version " + versionId + " not found");
		}
		if (deployment.getActivatedVersionId() != null && deployment.getActivatedVersionId().intValue() == version.getId()) {
			throw new InputValidationException(new LocalizableMessage("The activated version cannot be deleted"));
		}
		// The version is deleted by id, and the current time is given to the DAO.
		deploymentDAO.deleteDeploymentVersion(version.getId(), new Date());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Activation

	@Override
	public void activateDeployment(int deploymentId, boolean interview, boolean webService, boolean mobile, boolean rest,
			PermissionContext ctx) throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException {
		// Each true flag adds one channel, and rest maps to JAVASCRIPT_SESSIONS. All false gives
		// an empty set, to which enforced channels may still be added.
		EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
		if (interview) {
			channels.add(DeploymentChannel.INTERVIEW);
		}
		if (webService) {
			channels.add(DeploymentChannel.WEBSERVICE);
		}
		if (mobile) {
			channels.add(DeploymentChannel.MOBILE);
		}
		if (rest) {
			channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
		}
		activateDeployment(deploymentId, channels, ctx);
	}

	/**
	 * Activates the deployment's latest version on the given channels (its currently activated
	 * version when the latest cannot be activated). The channels enforced for the deployment's
	 * collections are always added.
	 */
	@Override
	public void activateDeployment(int deploymentId, Set<DeploymentChannel> to, PermissionContext ctx)
			throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.ACTIVATE_DEPLOYMENT, deployment);
		// EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
		// EnumSet, hence the separate empty case. Copying also leaves the caller's set unchanged
		// when enforced channels are added.
		EnumSet<DeploymentChannel> channels = to.isEmpty() ? EnumSet.noneOf(DeploymentChannel.class) : EnumSet.copyOf(to);
		// Enforced channels of every collection the deployment belongs to are added, whatever the
		// caller asked for. Example: asking for INTERVIEW only, in a collection that enforces
		// WEBSERVICE, activates both.
		for (String collection : deployment.getCollectionNames()) {
			EnumSet<DeploymentChannel> enforced = deploymentDAO.getEnforcedChannelsForCollection(collection);
			if (enforced != null) {
				channels.addAll(enforced);
			}
		}
		// Takes the first version, in the DAO's order, that is activatable and not deleted.
		DeploymentVersion version = latestActivatableVersion(deploymentId);
		if (version == null) {
			throw new InputValidationException(new LocalizableMessage("Deployment {0} has no version that can be activated",
					deployment.getName()));
		}
		// The count comes from the final channel set, enforced channels included, and is checked
		// before anything is written.
		validateMaxActiveDeployments(deploymentId, Deployment.getActivationCountForChannels(channels));
		// Captured before the DAO call, so the message below can tell a first activation (added)
		// from a replacement (updated).
		boolean wasActive = deployment.getActivatedVersionId() != null;
		deploymentDAO.activateDeployment(deploymentId, version.getId(), userName(ctx), channels);
		if (memcachedDAO.isEnabled()) {
			if (wasActive) {
				memcachedDAO.sendRulebaseUpdatedMessageAsync();
			} else {
				memcachedDAO.sendRulebaseAddedMessageAsync();
			}
		}
	}

	private DeploymentVersion latestActivatableVersion(int deploymentId) throws HubStorageException {
		for (DeploymentVersion version : deploymentDAO.getDeploymentVersions(deploymentId)) {
			if (version.isActivatable() && !version.isDeleted()) {
				return version;
			}
		}
		return null;
	}

	@Override
	public void deactivateDeployment(int deploymentId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		// Returns quietly when nothing is activated. Otherwise the activated id is passed on with
		// no reason, so nothing is logged.
		if (deployment.getActivatedVersionId() == null) {
			return;
		}
		deactivateDeployment(deploymentId, deployment.getActivatedVersionId(), null, ctx);
	}

	/**
	 * versionId is the id of the activated deployment version; nothing changes when another
	 * version is activated. The reason is logged.
	 */
	@Override
	public void deactivateDeployment(int deploymentId, int versionId, String reason, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.DEACTIVATE_DEPLOYMENT, deployment);
		if (reason != null) {
			log.info("Deactivating deployment " + deployment.getName() + ": " + reason);
		}
		// The DAO receives the version id the caller gave together with the acting user's name;
		// the removed message is sent after the call whatever the version id matched.
		deploymentDAO.deactivateDeployment(deploymentId, versionId, userName(ctx));
		if (memcachedDAO.isEnabled()) {
			memcachedDAO.sendRulebaseRemovedMessageAsync();
		}
	}

	@Override
	public void validateMaxActiveDeployments(int projectId) throws HubStorageException, MaximumActivactionsExceededException {
		// Treats the change as one new activation.
		validateMaxActiveDeployments(projectId, 1);
	}

	/**
	 * The activations after the deployment is activated on newActivations channels (its current
	 * ones no longer counting) must not exceed the configured maximum; 0 means no maximum.
	 */
	private void validateMaxActiveDeployments(int deploymentId, int newActivations)
			throws HubStorageException, MaximumActivactionsExceededException {
		Property p = configPropertyDAO.getProperty(ConfigPropertyService.PROP_NAME_MAX_ACTIVE_DEPLOYMENTS, false);
		// Absent, null, zero or negative means no maximum, and the method returns at once.
		int max = (p == null || p.isValueNull()) ? 0 : p.getIntegerValue();
		if (max <= 0) {
			return;
		}
		Deployment deployment = deploymentDAO.findDeployment(deploymentId);
		// A deployment that is not found contributes 0 current activations.
		int current = deployment == null ? 0 : deployment.getActivationCount();
		// The deployment's own current activations are subtracted because activation replaces
		// them. Example: max 10 and 9 activations in total, 2 of them this deployment's;
		// activating on 3 channels gives 9 - 2 + 3 = 10, which is allowed, while 4 channels give
		// 11 and throw.
		if (deploymentDAO.getNumberOfActivations() - current + newActivations > max) {
			throw new MaximumActivactionsExceededException(max);
		}
	}

	@Override
	public void setDeploymentCompatibilityMode(String deploymentName, CompatibilityType compatibilityType,
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		// Changing the compatibility mode needs its own permission on the deployment.
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.SET_DEPLOYMENT_LEGACY_MODE, deployment);
		deploymentDAO.updateDeploymentLegacyMode(deployment.getIdentity(), compatibilityType);
		if (memcachedDAO.isEnabled()) {
			memcachedDAO.sendRulebaseCompatibilityMessageAsync();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Summaries and history

	@Override
	public List<Deployment> getAllDeploymentSummaries(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_DEPLOYMENTS);
		// Collections are loaded for every deployment before filtering, so filterByPermission sees
		// each one's collections.
		List<Deployment> deployments = deploymentDAO.getDeploymentsSortedByName();
		for (Deployment deployment : deployments) {
			populateCollections(deployment);
		}
		return permissionService.filterByPermission(ctx, SecuredOperation.LIST_DEPLOYMENTS, deployments);
	}

	@Override
	public List<Deployment> getMobileDeploymentSummaries(PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_MOBILE_DEPLOYMENTS);
		List<Deployment> mobile = new ArrayList<Deployment>();
		// Only mobile-activated deployments get their collections loaded, and only they are then
		// filtered.
		for (Deployment deployment : deploymentDAO.getDeploymentsSortedByName()) {
			if (deployment.isMobileActivated()) {
				populateCollections(deployment);
				mobile.add(deployment);
			}
		}
		return permissionService.filterByPermission(ctx, SecuredOperation.LIST_MOBILE_DEPLOYMENTS, mobile);
	}

	@Override
	public Deployment getDeploymentSummary(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = findDeploymentSummary(deploymentName, ctx);
		if (deployment == null) {
			throw new HubServiceException("Deployment '" + deploymentName + "' not found");
		}
		return deployment;
	}

	@Override
	public Deployment getDeploymentSummary(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = findDeploymentSummary(deploymentId, ctx);
		if (deployment == null) {
			throw new HubServiceException("Deployment " + deploymentId + " not found");
		}
		return deployment;
	}

	/**
	 * Null when there is no such deployment; a deployment the caller may not see is refused.
	 */
	@Override
	public Deployment findDeploymentSummary(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL);
		return checked(deploymentDAO.findDeployment(deploymentName), ctx);
	}

	@Override
	public Deployment findDeploymentSummary(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL);
		return checked(deploymentDAO.findDeployment(deploymentId), ctx);
	}

	private Deployment checked(Deployment deployment, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// Deleted deployments are treated as absent, so both find methods return null for them and
		// both get methods throw not found.
		if (deployment == null || deployment.isDeleted()) {
			return null;
		}
		populateCollections(deployment);
		// Returns what assertPermissionForTarget returns, and callers use that as the deployment.
		return permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, deployment);
	}

	@Override
	public void populateDeploymentActivationHistory(Deployment d, PermissionContext ctx)
			throws HubPermissionException, HubStorageException {
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, d);
		// -1 for both offset and limit asks for the whole history, as
		// getDeploymentWithActivationHistory does without pagination.
		d.setActivationHistory(deploymentDAO.getActivationHistory(d.getIdentity(), -1, -1));
	}

	@Override
	public void populateDeploymentVersions(Deployment d, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, d);
		List<DeploymentVersion> versions = deploymentDAO.getDeploymentVersions(d.getIdentity());
		for (DeploymentVersion version : versions) {
			// Each version is given the deployment's collection names as they stand on the object
			// passed in.
			version.setCollectionNames(d.getCollectionNames());
		}
		d.setVersions(versions);
	}

	@Override
	public Deployment getDeploymentWithVersions(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		populateDeploymentVersions(deployment, ctx);
		return deployment;
	}

	@Override
	public Deployment getDeploymentWithVersions(int deploymentID, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentID, ctx);
		populateDeploymentVersions(deployment, ctx);
		return deployment;
	}

	/**
	 * The history holds the page the pagination info names, or all of it without one.
	 */
	@Override
	public Deployment getDeploymentWithActivationHistory(String deploymentName, PaginationInfo pag, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		// Without pagination both values are -1, the same whole-history request used by
		// populateDeploymentActivationHistory.
		int offset = pag == null ? -1 : pag.getOffset();
		int limit = pag == null ? -1 : pag.getLimit();
		deployment.setActivationHistory(deploymentDAO.getActivationHistory(deployment.getIdentity(), offset, limit));
		return deployment;
	}

	@Override
	public DeploymentActivation getLastDeploymentActivation(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// Called only for its checks: it throws when the deployment is missing, deleted or not
		// visible. The result is then the first history entry, or null when there is none.
		getDeploymentSummary(deploymentId, ctx);
		List<DeploymentActivation> history = deploymentDAO.getActivationHistory(deploymentId, 0, 1);
		return history.isEmpty() ? null : history.get(0);
	}

	/**
	 * projectId is the deployment's id; the deployment must not be activated. It is kept under a
	 * changed name so that its name can be used again.
	 */
	@Override
	public void deleteDeployment(String deploymentName, int projectId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentName, ctx);
		// The name and the id must agree, so a stale id cannot delete a deployment that now holds
		// this name.
		if (deployment.getIdentity() != projectId) {
			throw new HubServiceException("Deployment '" + deploymentName + "' does not have id " + projectId);
		}
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_DEPLOYMENT, deployment);
		if (deployment.getActivatedVersionId() != null) {
			throw new InputValidationException(new LocalizableMessage("An activated deployment cannot be deleted"));
		}
		Date now = new Date();
		// The same timestamp goes into the changed name and into the deletion time.
		deploymentDAO.deleteDeployment(projectId, ProjectServiceImpl.deletedName(deploymentName, projectId, now), now);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Collections and channels

	@Override
	public void setCollectionsForDeployment(int deploymentId, Set<String> collectionNames, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		Deployment deployment = getDeploymentSummary(deploymentId, ctx);
		permissionService.assertPermissionForTarget(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, deployment);
		// Same resolution as for a new upload: null or empty means every enabled collection the
		// caller may use, and an empty result throws.
		hubCollectionDAO.setCollectionsForDeploymentId(deploymentId,
				permittedCollections(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, collectionNames));
		// Runtimes are told only when the deployment is activated.
		if (deployment.getActivatedVersionId() != null && memcachedDAO.isEnabled()) {
			memcachedDAO.sendRulebaseUpdatedMessageAsync();
		}
	}

	/**
	 * With allowOverrides false the channels are enforced: every deployment of the collection is
	 * activated on them. (The storage layer takes the allow-overrides flag itself, whatever its
	 * interface names the argument.)
	 */
	@Override
	public void setDeploymentChannelsForCollection(String name, EnumSet<DeploymentChannel> channels, boolean allowOverrides,
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.SET_DEPLOYMENT_CHANNELS);
		deploymentDAO.setDefaultChannelsForCollection(name, channels, allowOverrides);
	}

	@Override
	public EnumSet<DeploymentChannel> getDeploymentChannelsForCollection(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_CHANNELS);
		return deploymentDAO.getDefaultChannelsForCollection(name);
	}

	@Override
	public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String name, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_CHANNELS);
		return deploymentDAO.getEnforcedChannelsForCollection(name);
	}

	@Override
	public boolean allowChannelOverrides(String name, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_CHANNELS);
		return deploymentDAO.canOverrideDefaultChannels(name);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Helpers

	private void populateCollections(Deployment deployment) throws HubStorageException {
		// Replaces whatever collection names the object had with those read from storage.
		deployment.setCollectionNames(HubCollection.namesFromHubCollections(
				hubCollectionDAO.getCollectionsByDeploymentId(deployment.getIdentity(), true)));
	}

	/**
	 * The given collections the caller may use; with none given, all enabled collections the
	 * caller may use. At least one is required.
	 */
	private SortedSet<String> permittedCollections(PermissionContext ctx, SecuredOperation operation,
			Collection<String> collectionNames) throws HubRuntimeException, HubPermissionException {
		Collection<String> wanted = collectionNames;
		// Null or empty input falls back to all collections from getAllCollections(true).
		if (wanted == null || wanted.isEmpty()) {
			wanted = HubCollection.namesFromHubCollections(hubCollectionDAO.getAllCollections(true));
		}
		SortedSet<String> permitted = permissionService.filterHubCollectionsForUser(ctx, operation, wanted);
		if (permitted.isEmpty()) {
			throw new InputValidationException(new LocalizableMessage("The deployment must belong to a collection"));
		}
		return permitted;
	}

	private static void validateName(String name) throws InputValidationException {
		// Blankness is judged on the trimmed name but the length limit on the untrimmed one, so '
		// ' is refused and leading spaces count toward the limit.
		if (name == null || name.trim().length() == 0 || name.length() > MAX_CHARACTERS_PROJECTNAME) {
			throw new InputValidationException(new LocalizableMessage("A deployment name must have 1 to {0} characters",
					MAX_CHARACTERS_PROJECTNAME));
		}
		// Each character is checked against INVALID_DEPLOYMENT_NAME_CHARS, and the message lists
		// that whole set rather than the character that failed.
		for (char c : name.toCharArray()) {
			if (INVALID_DEPLOYMENT_NAME_CHARS.indexOf(c) >= 0) {
				throw new InputValidationException(new LocalizableMessage("A deployment name cannot contain {0}",
						INVALID_DEPLOYMENT_NAME_CHARS));
			}
		}
	}

	private static String userName(PermissionContext ctx) {
		// Null when the context has no user roles; that null then becomes the creator or activator
		// name stored with a version or activation.
		return ctx.getUserRoles() == null ? null : ctx.getUserRoles().getUserName();
	}
}
