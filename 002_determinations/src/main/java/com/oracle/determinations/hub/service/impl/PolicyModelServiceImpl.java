/*
 * Reads deployed rulebases and their deployment state for the runtimes through the JDBC DAOs. The
 * constructor reads the memcached settings once and applies them to a memcached DAO. From then on,
 * deployed-version and compatibility lookups read that cache first, fall back to the database on a
 * miss, and write the database answer back. The rulebase lookups themselves always go to the
 * rulebase DAO.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Serves the deployed rulebases to the runtimes straight from the hub database (runtimes do not
 * log in, so no permission checks apply). The deployed version numbers and the compatibility
 * deployments are also kept in memcached when it is configured, so that a lookup can skip the
 * database.
 * <p>
 * The boolean that the interface calls useConfiguredCache is passed to the storage layer, which
 * takes it as "include the rulebase data": callers pass true when they load the rulebase and false
 * when they only need to know what is deployed.
 */
public class PolicyModelServiceImpl implements PolicyModelService {

	private static final Logger log = Logger.getLogger(PolicyModelServiceImpl.class);

	private final RulebaseDAO rulebaseDAO;
	private final DeploymentDAO deploymentDAO;
	private final MemcachedDAO memcachedDAO;

	/**
	 * All three DAOs come from the one strategy, so they share its database configuration.
	 */
	public PolicyModelServiceImpl(JDBCStrategy strategy) {
		this.rulebaseDAO = strategy.getRulebaseDAO();
		this.deploymentDAO = strategy.getDeploymentDAO();
		MemcachedProperties properties = null;
		// Failing to read the settings is not fatal: the service is still built, and the memcached
		// DAO is left with whatever settings it starts with.
		try {
			Map<String, Property> p = strategy.getConfigPropertyDAO().getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET, false);
			properties = MemcachedProperties.getFromProperties(p.get(ConfigPropertyService.PROP_NAME_MEMCACHED_ENABLED),
					p.get(ConfigPropertyService.PROP_NAME_MEMCACHED_SERVER_LIST),
					p.get(ConfigPropertyService.PROP_NAME_MEMCACHED_KEY_PREFIX));
		} catch (HubRuntimeException e) {
			log.error("Could not read the memcached settings; deployed versions are read from the database", e);
		}
		this.memcachedDAO = StorageLocator.createMemcachedDAO();
		if (properties != null) {
			// Settings are applied only when they were read; isCachingEnabled then depends on what
			// the DAO reports.
			this.memcachedDAO.setProperties(properties);
		}
	}

	@Override
	public RulebaseData getDeployedInterviewByProjectName(String name, int runtimeSupport, boolean useConfiguredCache)
			throws HubRuntimeException {
		RulebaseData data = rulebaseDAO.getActivatedRulebaseByDeploymentName(name, useConfiguredCache);
		// A rulebase that exists but is not activated for the requested runtime is treated as
		// absent, so callers see null either way.
		return (data != null && supports(data, runtimeSupport)) ? data : null;
	}

	/**
	 * The version is served whether or not it is the activated one, as long as it can be
	 * activated; its data is always loaded.
	 */
	@Override
	public RulebaseData getDeployableInterviewByProjectNameVersion(String name, int version, int runtimeSupport,
			boolean useConfiguredCache) throws HubRuntimeException {
		return rulebaseDAO.getRulebaseVersionIfActivatable(name, version);
	}

	@Override
	public List<RulebaseData> getAllDeployed(int runtime, boolean useConfiguredCache) throws HubRuntimeException {
		// Example flags: RUNTIME_ANY sets both true and RUNTIME_INTERVIEW sets only interview. Any
		// other value leaves both false.
		boolean webService = runtime == RUNTIME_ANY || runtime == RUNTIME_WEB_SERVICE;
		boolean interview = runtime == RUNTIME_ANY || runtime == RUNTIME_INTERVIEW;
		// The DAO result is copied into a new ArrayList, so the caller may change the returned
		// list.
		return new ArrayList<RulebaseData>(rulebaseDAO.getActivatedRulebases(webService, interview, useConfiguredCache));
	}

	@Override
	public Integer getDeployedVersion(String name, int runtime) throws HubRuntimeException {
		Map<String, Integer> versions;
		// Only RUNTIME_WEB_SERVICE reads the web-service map; every other runtime value,
		// RUNTIME_ANY included, reads the interview map.
		if (runtime == RUNTIME_WEB_SERVICE) {
			versions = isCachingEnabled() ? memcachedDAO.getWebServiceDeploymentVersions() : null;
			// A null from the cache counts as a miss. The whole map is then loaded from the
			// database and written back, so later calls for any name can be served from the cache.
			if (versions == null) {
				versions = deploymentDAO.getAllActivatedWebServiceRulebaseVersions();
				if (isCachingEnabled()) {
					memcachedDAO.setWebServiceDeploymentVersions(versions);
				}
			}
		} else {
			versions = isCachingEnabled() ? memcachedDAO.getInterviewDeploymentVersions() : null;
			if (versions == null) {
				versions = deploymentDAO.getAllActivatedInterviewRulebaseVersions();
				if (isCachingEnabled()) {
					memcachedDAO.setInterviewDeploymentVersions(versions);
				}
			}
		}
		// Map.get gives null when the name has no activated version for that runtime.
		return versions.get(name);
	}

	@Override
	public EndpointMap getCompatibilityDeployments() throws HubRuntimeException {
		EndpointMap map = isCachingEnabled() ? memcachedDAO.getCompatibilityDeployments() : null;
		if (map == null) {
			// Built from the database rows only on a cache miss or with caching off, then stored
			// in the cache when it is on.
			map = new EndpointMap(deploymentDAO.getAllActivatedCompatibilityDeployments());
			if (isCachingEnabled()) {
				memcachedDAO.setCompatibilityDeployments(map);
			}
		}
		return map;
	}

	@Override
	public boolean isCachingEnabled() {
		// Asked on every lookup rather than remembered, so the answer follows the DAO's current
		// state.
		return memcachedDAO.isEnabled();
	}

	private static boolean supports(RulebaseData data, int runtime) {
		switch (runtime) {
			case RUNTIME_INTERVIEW:
				// For the interview runtime, activation for JavaScript sessions counts as well as
				// activation for interviews.
				return data.isActivatedForInterview() || data.isActivatedForJavaScriptSessions();
			case RUNTIME_WEB_SERVICE:
				return data.isActivatedForWebService();
			default:
				// RUNTIME_ANY and any unlisted value fall back to the general activated flag.
				return data.isActivated();
		}
	}
}
