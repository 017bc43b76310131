package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.RulebaseData;

import java.util.List;

/**
 * Represents the rulebase storage used to store Determinations rule packages.
 */
public interface RulebaseDAO {
    /**
     * Create a new rulebase with the specified content.
     * 
     * @param deploymentId the deployment ID to place the rulebase in.
     * @param content array of binary content to be written.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
	public void create(int deploymentId, char[] content) throws HubStorageException;

    /**
     * Retrieves the rulebase XML contents as a String, using the specified database
     * entry ID.
     * 
     * @param id ID of the rulebase package to retrieve.
     * @return the rulebase XML contents.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    public String getStringBySnapshotId(int id) throws HubStorageException;

    /**
     * Returns activated rulebases given various conditions.
     * @param returnWebServices If true, all activated WS rulebases will be included
     * @param returnInterview If true, all activated Interview rulebases will be included
     * @param returnCompatibility If true, all activated rulebases will be included
     * @return the list of activated rulebases given the above parameters
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    public List<RulebaseData> getActivatedRulebases(boolean returnWebServices, boolean returnInterview,
                                                    boolean returnCompatibility) throws HubStorageException;

    /**
     * Returns the activated rulebase, given the deployment name (collection and inner name).
     * qualifiedDeploymentName a qualified name of the deployment.
     * includeDisabled Whether we should return this rulebase if its deployment is disabled
     * @return the rule package data object, or null if qualifiedDeploymentName is
     *         not activated or it is not a valid deployment.
     * @throws HubStorageException thrown by the storage layer when
     *        it detects an error.
     */
    public RulebaseData getActivatedRulebaseByDeploymentName(String qualifiedDeploymentName, boolean includeDisabled)
        throws HubStorageException;

    /**
     * Gets a rulebase version if it is activatable. A rulebase is
     * activatable if it contains content and the default project
     * endpoint is valid (WS or Interview).
     * 
     * @param deployment the deployment to retrieve.
     * @param versionNumber the version number to retrieve.
     * @return the rulebase whose content is activatable.
     * @throws HubStorageException
     */
    public RulebaseData getRulebaseVersionIfActivatable(String deployment,
            int versionNumber) throws HubStorageException;
}
