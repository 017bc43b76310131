package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface is used to access deployments and their versions,
 * deployment channels and the deployment mappings.
 */
public interface DeploymentDAO {
    /**
     * Find a deployment by name.
     * 
     * @param deploymentName the name of the deployment to find.
     * @return the deployment, or null if it cannot be found.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    Deployment findDeployment(String deploymentName)
            throws HubStorageException;

    /**
     * Find a deployment by ID.
     * 
     * @param deploymentId the ID of the deployment to find.
     * @return the deployment, or null if it cannot be found.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    Deployment findDeployment(int deploymentId)
            throws HubStorageException;

    /**
     * Returns a list of all deployments, sorted alphabetically
     * by their names.
     *
     * @return the list of all deployments.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    List<Deployment> getDeploymentsSortedByName()
            throws HubStorageException;

    /**
     * Inserts a new deployment, with the specified name and description.
     *
     * @param deploymentName the deployment name.
     * @param description the deployment description.
     * @return the generated ID of the newly-inserted deployment.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int insertDeployment(String deploymentName, String description)
            throws HubStorageException;
    
    /**
     * Updates a deployment legacy mode
     *
     * @param deploymentId The id of the deployment to update
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void updateDeploymentLegacyMode(int deploymentId, CompatibilityType newLegacyMode)
            throws HubStorageException;

    /**
     * Deletes a deployment from DPS.
     * 
     * @param deploymentId
     *            the ID of the deployment to delete.
     * @param userId
     *            the ID of the user that deleted the deployment.
     * @param deletionDate
     *            the date the deployment was deleted.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void deleteDeployment(int deploymentId, String userId,
            Date deletionDate) throws HubStorageException;

    /**
     * Updates data service information inside a deployment.
     *
     * @param deploymentId the ID of the deployment to be updated.
     * @param dataServiceUuid the UUID of the data service to be assigned.
     * @param dataServiceId the ID of the data service to be assigned.
     * @param supportedDecisionServiceTypes a bitmask of the supported decision service types.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void updateDataServiceInfo(int deploymentId, String dataServiceUuid,
            Integer dataServiceId, int supportedDecisionServiceTypes)
                    throws HubStorageException;

    /**
     * List all activated deployments the given data service ID is mapped to.
     * 
     * @param dataServiceId
     *            ID of the data service to be queried.
     * @return List of deployments mapped to the specified data service ID.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    List<Deployment> getActivatedDeploymentsForDataServiceId(
            int dataServiceId) throws HubStorageException;

    /**
     * Creates a new {@link DeploymentVersion}.
     * 
     * @param version the {@link DeploymentVersion}, excluding the version
     * content.
     * @param versionContent the uncompressed bytes or null if no content should be added.
     * @return the version ID of the newly-created {@link DeploymentVersion}.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int createVersion(DeploymentVersion version, byte[] versionContent)
            throws HubStorageException;

    /**
     * Creates a new {@link DeploymentVersion}.
     * 
     * @param version the {@link DeploymentVersion}, excluding the version
     * content.
     * @param versionContentLOB the ByteBuffer that serves as a LOB holder or null if no content should be added.
     * @return the version ID of the newly-created {@link DeploymentVersion}.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int createVersion(DeploymentVersion version, ByteBuffer versionContentLOB)
            throws HubStorageException;

    /**
     * Gets the deployment mapping type.
     * 
     * @param deploymentId the ID of the deployment whose mapping type will be retrieved.
     * @return the deployment mapping type.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    String getDeploymentMappingType(int deploymentId)
            throws HubStorageException;

    /**
     * Returns a deployment version by its ID.
     *
     * @param versionId the ID of the deployment version to retrieve.
     * @return the deployment version, or null if the ID is not found.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    DeploymentVersion getDeploymentVersionById(int versionId)
            throws HubStorageException;

    /**
     * Returns the number of deployment versions for a given deployment.
     *
     * @param deploymentId the ID of the deployment.
     * @return the number of deployment versions.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int getDeploymentVersionCount(int deploymentId)
            throws HubStorageException;

    /**
     * Returns all deployment versions for a given deployment, sorted by version.
     *
     * @param deploymentId the ID of the deployment.
     * @return the deployment versions.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    List<DeploymentVersion> getDeploymentVersions(int deploymentId)
            throws HubStorageException;

    /**
     * Returns all deployment versions for a given deployment, sorted by version,
     * with offset and limit.
     *
     * @param deploymentId the ID of the deployment.
     * @param offset query offset in the result table.
     * @param limit query limit to apply to the result.
     * @return List of 'limit' elements, starting at 'offset'.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    List<DeploymentVersion> getDeploymentVersions(int deploymentId,
            int offset, int limit) throws HubStorageException;

    /**
     * Returns a deployment version by its version number.
     *
     * @param deploymentId the ID of the deployment.
     * @param versionNumber the version number of the deployment to retrieve.
     * @return the deployment version, or null if the version number is not
     * found.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    DeploymentVersion getDeploymentVersionByNumber(int deploymentId,
            int versionNumber) throws HubStorageException;

    /**
     * Delete a deployment version.
     *
     * @param versionId the unique ID of the deployment version to delete.
     * @param deletionDate
     * the date the deployment version was deleted.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void deleteDeploymentVersion(int versionId, Date deletionDate)
            throws HubStorageException;

    /**
     * Get a decompressed deployment version snapshot content  for a deployment version.
     *
     * @param versionId the version of deployment version to uncompress.
     * @return the byte array containing the deployment version snapshot data or null if no such deployment.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    byte[] getDeploymentVersionSnapshotByVersionId(int versionId)
            throws HubStorageException;

    /**
     * Activates a deployment version and adds specific deployment channels.
     *
     * @param deploymentId the ID of the deployment to activate.
     * @param versionId the ID of the deployment version to activate.
     * @param userId the ID of the user performing the activation.
     * @param channels the deployment channels to add.
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    void activateDeployment(int deploymentId, int versionId,
            String userId, Set<DeploymentChannel> channels)
            throws HubStorageException;

    /**
     * Deactivates a deployment version and removes specific deployment channels.
     *
     * @param deploymentId the ID of the deployment to deactivate.
     * @param versionId the ID of the deployment version to deactivate.
     * @param userId the ID of the user performing the deactivation.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    void deactivateDeployment(int deploymentId, int versionId,
            String userId) throws HubStorageException;

    /**
     * Returns activation history for a given deployment, sorted from newest
     * to oldest, starting with the provided offset and limit size.
     *
     * @param deploymentId the ID of the deployment.
     * @param offset table query offset.
     * @param limit result query limit.
     * @return the activation history
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    List<DeploymentActivation> getActivationHistory(int deploymentId,
            int offset, int limit) throws HubStorageException;

    /**
     * Returns activation history size for a given deployment.
     *
     * @param deploymentId the ID of the deployment.
     * @return the activation history size
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    int getActivationHistoryCount(int deploymentId)
            throws HubStorageException;

    /**
     * Returns the size of the activation history table.
     *
     * @return the activation history size
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    int getNumberOfActivations() throws HubStorageException;

    /**
     * Return the set of all deployment names which have no rulebases in either the
     * Interview or Web Service directories, and so are only available via scripted
     * deployments.
     * @return A Set of QualifiedNames, each representing the path to an activated deployment
     * not containing any rulebases.
     * @throws HubStorageException
     */
    Set<String> getAllActivatedCompatibilityDeployments() throws HubStorageException;

    /**
     * Finds all activated interview deployments and their versions.
     *
     * @return Map consisting of QualifiedNames mapped to version IDs
     * @throws HubStorageException thrown by the storage layer when
     * it detects an error.
     */
    Map<String, Integer> getAllActivatedInterviewRulebaseVersions()
            throws HubStorageException;

    /**
     * Finds all activated web service deployments and their versions.
     *
     * @return Map consisting of QualifiedNames mapped to version IDs.
     * @throws HubStorageException thrown by the storage layer when
     * it detects an error.
     */
    Map<String, Integer> getAllActivatedWebServiceRulebaseVersions()
            throws HubStorageException;

    /**
     * Returns the set of qualified deployment names which are accessible for a given data service.
     *
     * @param dataServiceId
     *            ID of the data service.
     * @return All names of the activated deployments.
     * @throws HubStorageException
     *             thrown by the storage layer when it detects an error.
     */
    Map<String, Set<String>> getAllActiveDeploymentCollectionsByDataServiceId(int dataServiceId)
            throws HubStorageException;

    /**
     * Specifies a channel token as the new default deployment channels
     *
     * @param collection the name of the collection to modify
     * @param channels the channels to set as default
     * @param force whether or not the default channels of all child collections should be overridden
     */
    void setDefaultChannelsForCollection(String collection,
                                         EnumSet<DeploymentChannel> channels,
                                         boolean force) throws HubStorageException;

    /**
     * Indicates if the default channels for this collection can be overwritten
     * or if the containing collection has priority.
     *
     * @param collection the name of the collection to modify
     * @return true, if the default channels for this collection can be overwritten, false otherwise
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    boolean canOverrideDefaultChannels(String collection) throws HubStorageException;

    /**
     * Provides the default channels for this collection. If they can be overwritten, it returns those.
     * Otherwise, it goes up the collection hierarchy until it finds defaults that can be overwritten.
     * If none can be found, it returns the default channels for the root collection.
     *
     * @param collection the name of the collection to modify
     * @return The set of default DeploymentChannels for this collection
     * @throws HubStorageException thrown by the storage layer when it detects an error.
     */
    EnumSet<DeploymentChannel> getDefaultChannelsForCollection(String collection) throws HubStorageException;

    /**
     * Retrieves the default deployment channels. Returns the default channel for the root collection
     * if it can't be overridden. Otherwise falls back to full access channels.
     *
     * @return The enforced channels
     */
    EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String collection) throws HubStorageException;
}
