/*
 * Publishes and reads cross-instance change notices and shared deployment data through a
 * spymemcached client built from MemcachedProperties. setProperties creates or re-creates the
 * client and then calls sendAll so other instances refresh; a null client means memcached is off,
 * which is exactly what isEnabled reports. Each notice method writes the current time under a
 * prefixed signal key with a 300-second expiry, and getMessages reads the notice keys back in one
 * bulk request with the prefix stripped. Version maps and an EndpointMap are stored under the data
 * keys, and clearAll deletes those. Every method except setProperties, shutdown and the three
 * simple getters dereferences the client, so isEnabled() must be true before any of them is
 * called.
 */
package com.oracle.determinations.hub.storage.memcached;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.storage.MemcachedDAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactory;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.BulkFuture;
import net.spy.memcached.internal.OperationFuture;

import org.apache.log4j.Logger;

/**
 * <p>
 * Manages signals using an implementation of memcached
 * </p>
 *
 */
public final class MemcachedDAOImpl implements MemcachedDAO { //NOSONAR - javadoc
	
	private static final Logger log = Logger.getLogger(MemcachedDAOImpl.class);
	
	/**
	 * Number of seconds before an entry written to Memcached expires
	 */
	private static final int ENTRY_EXPIRY_TIME_SECONDS = 300;

	/**
	 * Standard time we wait for things to be returned from Memcached
	 */
	private static final int RETRIEVE_TIMEOUT_SECONDS = 5;
	
	/**
	 * Null while memcached is disabled, after a failed initialisation or after a completed
	 * shutdown; isEnabled reads only this field.
	 */
	private MemcachedClient memcachedClient = null;
	
	/**
	 * Prepended to every key; getMessages strips exactly this many characters from the returned
	 * keys, so it must match the prefix the entries were written with.
	 */
	private String keyPrefix;
	private String serverList;
	
	/**
	 * Leaves the DAO disabled until setProperties is called.
	 */
	public MemcachedDAOImpl() {
		this.memcachedClient = null;
		this.keyPrefix = null;
		this.serverList = null;
	}
	
	public MemcachedDAOImpl(MemcachedProperties memcachedProperties) {
		setProperties(memcachedProperties);
	}
	
	@Override
	public void setProperties(MemcachedProperties memcachedProperties) {
		// Client already set up, clean up first
		if (this.memcachedClient != null) {
			// Any existing client is shut down first; if the graceful shutdown does not succeed,
			// the old client stays in the field.
			try {
				shutdown();
			} catch (Exception e) {
				log.warn("Error re-initialising Memcached", e);
			}
		}
		
		// Memcached is used only when the properties are both valid and enabled; a warning is
		// logged only when they are enabled but invalid.
		boolean active = memcachedProperties.isValid() && memcachedProperties.isEnabled();

		if (active) { // Determine configuration settings for MemCached
			this.serverList = memcachedProperties.getServerList();
			this.keyPrefix = memcachedProperties.getKeyPrefix();

			// Tells spymemcached to log through Log4J; it is set before the client is built.
			System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.Log4JLogger");

			// Create memcached client
			try {
				// ARRAY_MOD picks a server by key hash modulo the server count, so every instance
				// must list the servers in the same order to find the same entries; Retry keeps
				// operations for an unreachable node queued for that node.
				ConnectionFactory connFactory = new ConnectionFactoryBuilder()
						.setLocatorType(ConnectionFactoryBuilder.Locator.ARRAY_MOD)
						.setFailureMode(FailureMode.Retry)
						.build();
				this.memcachedClient = new net.spy.memcached.MemcachedClient(connFactory,
						AddrUtil.getAddresses(this.serverList));
			} catch (Exception e) {
				// A failed build is only logged and does not assign memcachedClient, so the DAO
				// may remain disabled.
				log.error("Unable to initialize memcached client - " + e.getMessage(), e);
			}

			// Send messages to instances so they can refresh their data
			try {
				// Sets every signal key so other instances see fresh timestamps; if there is no
				// client, this throws and the error is only logged.
				this.sendAll();
			} catch (Exception e) {
				log.error("Error calling sendAll after memcached initialization", e);
			}
		} else {
			if (!memcachedProperties.isValid() && memcachedProperties.isEnabled()) {
				log.warn("MemcachedProperties are not valid " + memcachedProperties + " turning off memcache.");
			}
			
			this.memcachedClient = null;
		}
		
	}

	/**
	 * @return The server list from the property file
	 */
	@Override
	public String getServerList() {
		return this.serverList;
	}
	
	/**
	 * @return True if MemCached is enabled and initialized correctly, otherwise returns false
	 */
	@Override
	public boolean isEnabled() {
		return this.memcachedClient != null;
	}
	
	/**
	 * @return The key prefix from the property file
	 */
	@Override
	public String getKeyPrefix() {
		return this.keyPrefix;
	}

	@Override
	public Future<Boolean> sendRulebaseAddedMessageAsync() {
		// Stores System.currentTimeMillis() boxed as a Long, which getMessages casts back; the
		// returned future completes once memcached answers the set, and callers choose whether to
		// wait for it.
		return this.memcachedClient.set(MemCacheKeys.getRulebaseAddKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendRulebaseUpdatedMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getRulebaseUpdateKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendRulebaseRemovedMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getRulebaseRemoveKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendRulebaseCompatibilityMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getRulebaseCompatibilityKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendRuntimePropertyChangeMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getPublicPropertyChangeKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendRuntimeUserChangeMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getRuntimeUserChangeKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendDataServiceMetaChangeMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getDataServiceMetaChangeKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> sendSSLCertificateMetaChangeMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getSSLCertificateMetaChangeKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}
	
	@Override
	public Future<Boolean> sendIdentityManagementChangeMessageAsync() {
		return this.memcachedClient.set(MemCacheKeys.getIdentityManagementChangeKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, System.currentTimeMillis());
	}

	@Override
	public Future<Boolean> setInterviewDeploymentVersions(Map<String, Integer> versions) {
		// The client's transcoder serialises the map, so it and its contents must be Serializable;
		// the entry expires after 300 seconds, like the signals.
		return this.memcachedClient.set(MemCacheKeys.getInterviewDeploymentVersionsKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, versions);
	}

	@Override
	public Map<String, Integer> getInterviewDeploymentVersions() {
		// A synchronous get that returns null when the key was never set or has expired.
		return (Map<String, Integer>)this.memcachedClient.get(MemCacheKeys.getInterviewDeploymentVersionsKey(this.keyPrefix));
	}

	@Override
	public Future<Boolean> setWebServiceDeploymentVersions(Map<String, Integer> versions) {
		return this.memcachedClient.set(MemCacheKeys.getWebServiceDeploymentVersionsKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, versions);
	}

	@Override
	public Map<String, Integer> getWebServiceDeploymentVersions() {
		return (Map<String, Integer>)this.memcachedClient.get(MemCacheKeys.getWebServiceDeploymentVersionsKey(this.keyPrefix));
	}

	@Override
	public Future<Boolean> setCompatibilityDeployments(EndpointMap compatibilityMap) {
		return this.memcachedClient.set(MemCacheKeys.getCompatibilityMapKey(this.keyPrefix), ENTRY_EXPIRY_TIME_SECONDS, compatibilityMap);
	}

	@Override
	public EndpointMap getCompatibilityDeployments() {
		// Throws ClassCastException if the entry holds anything other than an EndpointMap; returns
		// null when the entry is absent.
		return (EndpointMap)this.memcachedClient.get(MemCacheKeys.getCompatibilityMapKey(this.keyPrefix));
	}
	
	@Override
	public void clearAll() throws HubStorageException {
		// Deletes only the three data entries and leaves the signal keys to expire; the deletes
		// are queued and not awaited.
		String[] dataKeys = MemCacheKeys.getDataKeys(this.keyPrefix);
		
		try	{
			for (int i = 0; i < dataKeys.length; i++) {
				this.memcachedClient.delete(dataKeys[i]);
			}
		} catch (IllegalStateException e) {
			// IllegalStateException from the client, such as after shutdown, is rethrown as the
			// DAO's checked exception.
			throw new HubStorageException("Could not clear all data keys" + e.getMessage(), e);
		}
	}

	@Override
	public boolean sendAll() throws HubStorageException {
		String[] signalKeys = MemCacheKeys.getSignalKeys(this.keyPrefix);
		// All sets are queued before any is awaited, so they are in flight together.
		OperationFuture<Boolean>[] results = new OperationFuture[signalKeys.length];
		// One timestamp is shared by all signals, so readers see the same value on each key.
		final Long currTime = System.currentTimeMillis();
		
		try	{
			for (int i = 0; i < signalKeys.length; i++) {
				results[i] = this.memcachedClient.set(signalKeys[i], ENTRY_EXPIRY_TIME_SECONDS, currTime);
			}
		}
		catch (IllegalStateException e) {
			throw new HubStorageException("Could not refresh the server - " + e.getMessage(), e);
		}

		try {
			boolean result = true;
			for (OperationFuture<Boolean> f : results) {
				// Each future is awaited for up to 5 seconds in turn, so the method can block for
				// up to 40 seconds over the eight keys; any false result makes the overall result
				// false.
				result &= f.get(RETRIEVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				}
			return result;
			
		} catch (TimeoutException | ExecutionException e) {
			throw new HubStorageException("Could not refresh the server - " + e.getMessage(), e);
		} catch (Exception e) {
			// Timeouts and execution failures are thrown above; any other exception, such as an
			// interruption, yields false instead.
			return false;
		}
	}
	
	@Override
	public Map<String, Long> getMessages() throws HubStorageException {
		Map<String, Object> bulkMap = null;
		// Fetches all nine change keys, including identity management, in one round trip; missing
		// or expired keys are absent from the returned map.
		BulkFuture<Map<String, Object>> f = this.memcachedClient.asyncGetBulk(
				MemCacheKeys.getIdentityManagementChangeKey(this.keyPrefix),
				MemCacheKeys.getRulebaseAddKey(this.keyPrefix),
				MemCacheKeys.getRulebaseRemoveKey(this.keyPrefix),
				MemCacheKeys.getRulebaseUpdateKey(this.keyPrefix),
				MemCacheKeys.getRulebaseCompatibilityKey(this.keyPrefix),
				MemCacheKeys.getPublicPropertyChangeKey(this.keyPrefix),
				MemCacheKeys.getDataServiceMetaChangeKey(this.keyPrefix),
				MemCacheKeys.getSSLCertificateMetaChangeKey(this.keyPrefix),
				MemCacheKeys.getRuntimeUserChangeKey(this.keyPrefix)
		);
		
		try {
			bulkMap = f.get(RETRIEVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			
		} catch (TimeoutException e) {
			log.error("Timeout retrieving keys from memcached - " + e.getMessage(), e);
			// Cancels the abandoned request before giving up on it.
			f.cancel(false);
			throw new HubStorageException("Timeout retrieving keys from memcached - " + e.getMessage(), e);
			
		} catch (Exception e) {
			log.error("Error retrieving keys from memcached - " + e.getMessage(), e);
			throw new HubStorageException("Error retrieving keys from memcached - " + e.getMessage(), e);
			
		}

		Map<String, Long> results;
		
		if (bulkMap != null) {
			results = new HashMap<>(bulkMap.size());
			// Reported keys are bare suffixes; for example, with prefix "hubA_" the entry
			// "hubA_rulebase_add" is returned as "rulebase_add".
			final int prefixLen = this.keyPrefix.length();
			
			for (Map.Entry<String, Object> item : bulkMap.entrySet()) {
				String key = item.getKey().substring(prefixLen);
				// Every writer of these keys in this class stores a Long timestamp; any other
				// value type would throw ClassCastException here.
				Long val = (Long) item.getValue();
				results.put(key, val);
			}
		}
		else {
			// A null bulk result gives an immutable empty map, so callers never receive null.
			results = Collections.emptyMap();
		}
		
		return results;
	}

	
	@Override
	public void shutdown() {
		if (this.memcachedClient != null) {
			boolean success = false;
			
			try {
				try {
					// Waits up to 5 seconds for queued operations to drain and returns false if
					// they do not.
					success = memcachedClient.shutdown(5000, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					log.warn("Graceful shutdown of memcachedClient caused exception", e);
				}
			} finally {
				if (success) {
					// Complete the shutdown and release the client
					try {
						// Only after a graceful success is the client stopped immediately and
						// released; otherwise the field stays set and isEnabled still reports
						// true.
						memcachedClient.shutdown();
						memcachedClient = null;
					} catch (Exception e) {
						log.warn("Finally shutdown of memcachedClient raised exception", e);
					}
				}
			}
		}
	}
}
