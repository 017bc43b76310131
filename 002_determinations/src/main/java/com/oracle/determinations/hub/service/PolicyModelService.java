package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.hub.model.RulebaseData;

import java.util.List;

/**
 * Looks up deployed rulebases by project name, version and runtime kind.
 */
public interface PolicyModelService {

	/**
	 * Values for runtimeSupport and runtime. RUNTIME_ANY (0) means no restriction to interview or
	 * web service.
	 */
	public static final int RUNTIME_ANY = 0;

	public static final int RUNTIME_INTERVIEW = 1;

	public static final int RUNTIME_WEB_SERVICE = 2;

	/**
	 * @param name
	 * @param runtimeSupport
	 * @param useConfiguredCache if TRUE the configured cache will be used
	 * @return
	 * @throws HubRuntimeException
	 */
  public RulebaseData getDeployedInterviewByProjectName(String name, int runtimeSupport, boolean useConfiguredCache)
    throws HubRuntimeException;

	/**
	 * @param name
	 * @param version
	 * @param runtimeSupport
	 * @param useConfiguredCache if TRUE the configured cache will be used
	 * @return 
	 * @throws HubRuntimeException
	 */
  public RulebaseData getDeployableInterviewByProjectNameVersion(String name, int version, int runtimeSupport, boolean useConfiguredCache)
    throws HubRuntimeException;

	/**
	 * 
	 * @param runtime
	 * @param useConfiguredCache whether to use the configured cache
	 * @return
	 * @throws HubRuntimeException 
	 */
	public List<RulebaseData> getAllDeployed(int runtime, boolean useConfiguredCache) throws
		HubRuntimeException;
	
	/**
	 * Get the deployed version for this project and runtime
	 * @param name
	 * @param runtime
	 * @return null if the project is not deployed, version number otherwise
         * @throws com.oracle.determinations.hub.exception.HubRuntimeException
	 */
	public Integer getDeployedVersion(String name, int runtime)throws HubRuntimeException;

	/**
	 * Gets a map of deployment name to mobile/web service activation information
	 * @return
	 */
	public EndpointMap getCompatibilityDeployments() throws HubRuntimeException;

	/**
	 * Is there a fast cache mechanism enabled.
	 */
	public boolean isCachingEnabled();
}
