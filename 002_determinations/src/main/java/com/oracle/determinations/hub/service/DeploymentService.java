package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.MaximumActivactionsExceededException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PaginationInfo;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.RulebaseData;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service contract for deployments, their versions, activations and the channels and collections
 * they belong to. Most methods take a PermissionContext and may throw HubPermissionException when
 * that context lacks the needed permission.
 */
public interface DeploymentService {

	/**
	 * Upper bound on the length of the OPA version string stored with a deployment version.
	 */
	public static final int MAX_CHARACTERS_OPA_VERSION = 15;

	/**
	 * Upper bound on the length of the project name a deployment is based on.
	 */
	public static final int MAX_CHARACTERS_PROJECTNAME = 127;

	/**
	 * Upper bound on the length of a deployment description.
	 */
	public static final int MAX_CHARACTERS_DESCRIPTION = 255;

  /**
   * Size limit used for project data. The value is 64,000,000, a decimal count rather than a power
   * of two.
   */
  public static final int PROJECT_LIMIT = 64000000;
	/**
	 * Characters rejected in deployment names. The Java escapes hold backslash, slash, colon,
	 * star, question mark, double quote, angle brackets, pipe, semicolon and percent. This string
	 * is identical to ProjectService.INVALID_PROJECT_NAME_CHARS, so change both together if they
	 * are meant to stay in step.
	 */
	public static final String INVALID_DEPLOYMENT_NAME_CHARS = "\\/:*?\"<>|;%";
	
	/**
	 * Creates a deployment/version, and adds collections to the deployment if it is a new
	 * deployment.
	 * @param deploymentName
	 * @param projectName the project which the deployment/version is based on
	 * @param description
	 * @param collectionNames the names of the collections to associate with the deployment
	 * @param bytes the data content (snapshot) of the deployment/version
	 * @param opaVersion
	 * @param versionId
	 * @param ctx the permission context
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public DeploymentVersion createDeploymentVersion(String deploymentName, String projectName, 
			String description, Collection<String> collectionNames, byte[] bytes, String opaVersion, 
			Integer versionId, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

	/**
	 * Creates a deployment/version, and adds collections to the deployment if it is a new
	 * deployment.
	 * @param deploymentName
	 * @param projectName the project which the deployment/version is based on
	 * @param description
	 * @param opaVersion the OPA version as a String
	 * @param collectionNames the names of the collections to associate with the deployment
	 * @param buf the data content (snapshot) of the deployment/version
	 * @param versionComment
	 * @param versionId
	 * @param ctx the permission context
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public DeploymentVersion createDeploymentVersion(String deploymentName, String projectName, 
			String description, String opaVersion, Collection<String> collectionNames, ByteBuffer buf, 
			String versionComment, Integer versionId, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

	/**
	 * Activate (make available to each of the specified channels) the requested deployment ID.
	 * @param deploymentId
	 * @param interview
	 * @param webService
	 * @param mobile
	 * @param rest
	 * @param ctx
	 */
	public void activateDeployment(int deploymentId, boolean interview, boolean webService, boolean mobile, 
			boolean rest, PermissionContext ctx) 
					throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException;
	
	/**
	 * Activate (make available to each of the specified channels) the requested deployment ID.
	 * @param deploymentId
	 * @param to the channels to activate the deployment for
	 * @param ctx
	 */
	public void activateDeployment(int deploymentId, Set<DeploymentChannel> to, PermissionContext ctx) 
					throws MaximumActivactionsExceededException, HubRuntimeException, HubPermissionException;
					
	/**
	 * Deactivate the active deployment.
	 * @param deploymentId
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public void deactivateDeployment(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Deactivate the active deployment.
	 * @param deploymentId
	 * @param versionId
	 * @param reason
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public void deactivateDeployment(int deploymentId, int versionId, String reason, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/**
	 * Retrieve a deployment version by ID and version number.
	 * @param deploymentId
	 * @param versionId
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public DeploymentVersion getDeploymentVersion(int deploymentId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Retrieve the active version of the deployment
	 * @param deploymentName
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public DeploymentVersion getActivatedDeploymentVersion(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Get the active versions of a list of deployments 
	 * @param deployments
	 * @param ctx
	 * @return a Map where key = name of a deployment, and value = version number
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Map<String, Integer> getActivatedDeploymentVersions(Collection<Deployment> deployments, 
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException;
	
	/**
	 * @param deploymentName
	 * @param versionId
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public byte[] getDeploymentSnapshot(String deploymentName, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/**
	 * @param deploymentName
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public RulebaseData getActivatedRulebase(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/**
	 * Retrieve a rulebase by deployment name and version.
	 * @param deploymentName
	 * @param versionId
	 * @param ctx 
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public RulebaseData getRulebase(String deploymentName, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Returns all deployments (but not versions) the user has access to
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public List<Deployment> getAllDeploymentSummaries(PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Returns all deployments that support mobile clients
	 * 
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public List<Deployment> getMobileDeploymentSummaries(PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/** 
	 * Returns a Deployment object but not including versions or activation history
	 * @param deploymentName
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment getDeploymentSummary(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/** 
	 * Returns a Deployment object but not including versions or activation history
	 * @param deploymentId
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment getDeploymentSummary(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/** 
	 * Returns a Deployment object but not including versions or activation history. Returns null 
	 * if this Deployment doesn't exist.
	 * @param deploymentName
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment findDeploymentSummary(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	
	/** 
	 * Returns a Deployment object but not including versions or activation history. Returns null 
	 * if this Deployment doesn't exist.
	 * @param deploymentId
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment findDeploymentSummary(int deploymentId, PermissionContext ctx)
							throws HubRuntimeException, HubPermissionException;
      
	/**
	 * Retrieves the complete (unpaged, entire activation history) for a deployment.
	 * @param d
	 * @param ctx
	 * @throws HubPermissionException 
	 * @throws HubStorageException 
	 */
	public void populateDeploymentActivationHistory(Deployment d, PermissionContext ctx)
			throws HubPermissionException, HubStorageException;
      
    /**
     * Fully populates a deployment summary with its deployment versions.
     * @param d
     * @param ctx
     * @throws HubRuntimeException
     * @throws HubPermissionException 
     */
    public void populateDeploymentVersions(Deployment d, PermissionContext ctx)
        throws HubRuntimeException, HubPermissionException;

	/**
	 * Retrieve a deployment with its versions
	 * @param deploymentName
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment getDeploymentWithVersions(String deploymentName, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Same as the name-based overload, but looks the deployment up by its numeric id.
	 */
	public Deployment getDeploymentWithVersions(int deploymentID, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Stores the compatibility type for the named deployment. This requires the caller's context
	 * to hold the needed permission.
	 */
	public void setDeploymentCompatibilityMode(String deploymentName, CompatibilityType compatibilityType, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;
	/**
	 * Retrieve a deployment with an activation history bounded by the specified pagination info.
	 * @param deploymentName
	 * @param pag the pagination info
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public Deployment getDeploymentWithActivationHistory(String deploymentName, PaginationInfo pag, 
			PermissionContext ctx) throws HubRuntimeException, HubPermissionException;

	/**
	 * Retrieve the last deployment activation for the deployment
	 * @param deploymentId
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public DeploymentActivation getLastDeploymentActivation(int deploymentId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Remove a deployment and all of its associated versions from Hub.
	 * @param deploymentName
	 * @param projectId
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public void deleteDeployment(String deploymentName, int projectId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Remove a deployment version from Hub
	 * @param deploymentId
	 * @param versionId
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException 
	 */
	public void deleteDeploymentVersion(int deploymentId, int versionId, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException;

	/**
	 * Checks the project's count of active deployments against a limit. It throws
	 * MaximumActivactionsExceededException when one more activation would not be allowed. It takes
	 * no PermissionContext, so callers must do any permission check themselves.
	 */
	public void validateMaxActiveDeployments(int projectId) throws HubStorageException, MaximumActivactionsExceededException;
        
	/**
	 * Sets the specified collections for the deployment.
	 * @param deploymentId
	 * @param collectionNames the names of the collections to associate with the deployment
	 * @param ctx
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
         * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public void setCollectionsForDeployment(int deploymentId, Set<String> collectionNames, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;
    
    
    /** Sets the enforced channels for this collection.
	 *
	 * @param name the collection to configure
	 * @param channels the enforced channels to set
	 * @param allowOverrides the new state for "allow overrides"
     * @param ctx
     * @throws com.oracle.determinations.hub.exception.HubRuntimeException
     * @throws com.oracle.determinations.hub.exception.HubPermissionException
	 */
	public void setDeploymentChannelsForCollection(String name, EnumSet<DeploymentChannel> channels, boolean allowOverrides, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

	/**
	 * Get the set of deployment channels allowed for this collection.
	 * 
	 * @param name
	 * @param ctx
	 * @return
	 */
	public EnumSet<DeploymentChannel> getDeploymentChannelsForCollection(String name, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

	/**
	 * Get the set of enforced channels for this collection
	 * @param name
	 * @param ctx
	 * @return
	 */
	public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String name, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;

	/**
	 * Returns TRUE if channel overrides are allowed for this collection.
	 * @param name
	 * @param ctx
	 * @return
	 */
	public boolean allowChannelOverrides(String name, PermissionContext ctx)
					throws HubRuntimeException, HubPermissionException;
}
