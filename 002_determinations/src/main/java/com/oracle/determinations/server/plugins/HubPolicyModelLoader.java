/*
 * Looks up deployed rulebases through a hub policy-model service and keeps, per rulebase name, a
 * short-lived cache entry for the latest deployed version. Every call that reads deployments from
 * the service also refreshes the cache for each rulebase it returns, and putVersion lets callers
 * seed an entry directly. Entries are served for seven seconds after being stored. getIdentifier
 * and getLatestRulebaseInfo share getLatestVersionCacheItem, which returns a live entry or reloads
 * from the service, while isInLatestVersionCache only reads the map.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.hub.service.impl.PolicyModelServiceImpl;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class HubPolicyModelLoader {

	private final Logger log = Logger.getLogger(HubPolicyModelLoader.class);

	/**
	 * Cache lifetime in milliseconds: an entry stored at time t is served until t + 7000.
	 */
	private static final long MAX_CACHE_TIME = 7000;

	private int runtimeType;
	private PolicyModelService hubPolicyModelService;

	/**
	 * Keyed by rulebase name, so a later put for the same name replaces the earlier entry whatever
	 * its version number. A ConcurrentHashMap lets concurrent gets and puts run without extra
	 * locking.
	 */
	final Map< String, LatestHubPolicyModel > rulebaseLatestVersions = new ConcurrentHashMap<>();

	public HubPolicyModelLoader(int runtimeType) {
		this.runtimeType = runtimeType;

		// The data source is resolved through JNDI under a fixed name, so the loader depends on
		// that name being bound in the container.
		JNDIConnectionFactory connectionFactory = JNDIConnectionFactory.getInstance( "java:comp/env/hubDS" );
		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
		hubPolicyModelService = new PolicyModelServiceImpl(strategy);
	}

	/**
	 * Overwrites any entry for the same name and restarts its seven-second lifetime.
	 */
	public void putVersion( RulebaseData rb ) {
		rulebaseLatestVersions.put( rb.getName(),
				new LatestHubPolicyModel(
						HubRulebaseVersionUtil.createIdentifier(rb.getName(),  rb.getVersion()),
						rb,
						System.currentTimeMillis() + MAX_CACHE_TIME
			) );
	}

	/**
	 * Returns true only when a non-expired entry exists for name, its identifier version equals
	 * version, and its compatibility flag equals compatibility. Expired entries are not evicted
	 * here. Example: entry "Benefits:4" stored 3 s ago with compatibility false; (Benefits, 4,
	 * false) gives true, while (Benefits, 5, false) gives false.
	 */
	public boolean isInLatestVersionCache( String name, long version, boolean compatibility ) {
		// NO_VERSION (-1) is what versionFromIdentifier returns when it cannot read a numeric
		// version, so such a request is always a miss.
		if ( version == HubRulebaseVersionUtil.NO_VERSION ) {
			log.error("No version for rulebase " + name );
			return false;
		}


		LatestHubPolicyModel cachedVer = rulebaseLatestVersions.get(name);
		if (cachedVer != null) {
			if (System.currentTimeMillis() < cachedVer.validUntil) {
				// The version is parsed back out of the "name:version" identifier string.
				long cacherVer = HubRulebaseVersionUtil.versionFromIdentifier(cachedVer.id.id);
				if (version == cacherVer ) {
					return compatibility == cachedVer.compatibility;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the live entry for name. Otherwise it drops any stale entry, asks the service for
	 * the deployed interview and caches what it gets. Null means nothing is deployed under that
	 * name, and service errors become RulebaseLoadingException.
	 */
	private LatestHubPolicyModel getLatestVersionCacheItem(String name) {
		RulebaseIdentifier id = null;
		LatestHubPolicyModel cachedVer = rulebaseLatestVersions.get(name);
		if (cachedVer != null) {
			id = cachedVer.id;
			if (System.currentTimeMillis() < cachedVer.validUntil) {
				log.debug("Got latest version from cache: id=" + id.id);
				return cachedVer;
			}
			// Removing the stale entry first means a name that is no longer deployed leaves
			// nothing behind when the service returns null.
			rulebaseLatestVersions.remove(name);
		}
		try {
			log.debug("getting latest version of from hubPolicyModelService for rulebase " + name);
			RulebaseData rb = hubPolicyModelService.getDeployedInterviewByProjectName(name, runtimeType, false);
			if ( rb == null ) {
				return null;
			}
			id = HubRulebaseVersionUtil.createIdentifier(rb.getName(),  rb.getVersion());
			cachedVer = new LatestHubPolicyModel(id, rb, System.currentTimeMillis() + MAX_CACHE_TIME);
			rulebaseLatestVersions.put(name, cachedVer);
			return cachedVer;
		} catch (HubRuntimeException e) {
			throw new RulebaseLoadingException(name, e);
		}
	}

	/**
	 * getIdentifier
	 *
	 * get the identifier for the latest version of a rulebase by name
	 * the identifier is of the format: <ol>
	 *   <li>name</li>
	 *   <li>:</li>
	 *   <li>numerical version</li>
	 * </ol>
	 *
	 */
	public RulebaseIdentifier getIdentifier(String name) throws RulebaseLoadingException {
		LatestHubPolicyModel cachedVer = getLatestVersionCacheItem(name);

		if (cachedVer != null) {
			return cachedVer.id;
		}
		return null;
	}


	public RulebaseInfo getLatestRulebaseInfo(String name) {
		LatestHubPolicyModel cachedVer = getLatestVersionCacheItem(name);

		if (cachedVer != null) {
			return cachedVer.info;
		}
		return null;

	}


	/**
	 * For each deployed rulebase, builds an info stream over its data and caches a latest-version
	 * entry. The runtime type and service passed in are used, not the fields. The result follows
	 * the service's list order, and an empty list gives an empty array.
	 */
	public RulebaseInfoStream [] getAllDeployed(int runtimeType, PolicyModelService hubPolicyModelService) throws RulebaseLoadingException {

		try {
			List<RulebaseData> hubRulebases = hubPolicyModelService.getAllDeployed(runtimeType, true);

			RulebaseInfoStream [] rulebases = new RulebaseInfoStream[ hubRulebases.size() ];
			for (int i = 0; i < hubRulebases.size(); i++) {
				RulebaseData rb = hubRulebases.get( i );
				RulebaseIdentifier id = HubRulebaseVersionUtil.createIdentifier( rb.getName(), rb.getVersion());
				rulebaseLatestVersions.put(
					rb.getName(),
					new LatestHubPolicyModel(id, rb, System.currentTimeMillis() + MAX_CACHE_TIME)
				);
				rulebases[i] = HubRulebaseVersionUtil.getInfoStreamFromData(rb);
			}
			return rulebases;
		} catch (HubRuntimeException e) {
			throw new RulebaseLoadingException("error getting rulebases", e);
		}
	}

	public RulebaseInfo [] getRulebaseInfos() throws RulebaseLoadingException {
		try {
			List<RulebaseData> hubRulebases = hubPolicyModelService.getAllDeployed(runtimeType, false);
			RulebaseInfo [] rulebases = new RulebaseInfo[ hubRulebases.size() ];

			for (int i = 0; i < hubRulebases.size(); i++) {
				RulebaseData rb = hubRulebases.get( i );
				rulebases[i] = HubRulebaseVersionUtil.getInfoFromData(rb);
				// The key and identifier come from the built info, which carries the same
				// "name:version" identifier that createIdentifier produces.
				LatestHubPolicyModel cacheItem = new LatestHubPolicyModel(
						rulebases[i].getCanonicalIdentifier(),
						rb, System.currentTimeMillis() + MAX_CACHE_TIME
				);
				rulebaseLatestVersions.put( rulebases[i].getName(), cacheItem );
			}

			return rulebases;
		} catch (HubRuntimeException e) {
			throw new RulebaseLoadingException("error getting rulebases", e);
		}
	}

	/**
	 * Fetched from the service on every call; it is not cached.
	 */
	public EndpointMap getCompatibilityRulebaseEndpoints() throws HubRuntimeException {
		return hubPolicyModelService.getCompatibilityDeployments();
	}

	public Set<String> getCompatibilityDeployments() throws HubRuntimeException {
		return hubPolicyModelService.getCompatibilityDeployments().getRulebases();
	}

}
