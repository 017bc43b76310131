/*
 * Builds the names of the memcached entries shared between hub instances by appending a fixed
 * suffix to a caller-supplied prefix, so several deployments can share one memcached pool without
 * their keys colliding. The constants are the bare suffixes. Each getter prepends the prefix to
 * one suffix, and getSignalKeys and getDataKeys prepend it to a whole group at once.
 */
package com.oracle.determinations.hub.storage.memcached;

/**
 * <p>
 * Definition of the standard keys that are used in MemCached
 * </p>
 * 
 *
 */
public final class MemCacheKeys {

	public final static String RULEBASE_ADD_KEY = "rulebase_add";
	public final static String RULEBASE_UPDATE_KEY = "rulebase_update";
	public final static String RULEBASE_REMOVE_KEY = "rulebase_remove";
	public final static String RULEBASE_COMPATIBILITY_KEY = "rulebase_compatibility";
	public final static String PUBLIC_PROPERTY_CHANGE_KEY = "public_property_change";
	public final static String DATA_SERVICE_META_CHANGE_KEY = "data_service_meta_change";
	public final static String SSL_CERTIFICATE_META_CHANGE_KEY = "ssl_certificate_meta_change";
	public final static String RUNTIME_USER_CHANGE_KEY = "runtime_user_change";
	public final static String IDENTITY_MANAGEMENT_CHANGE_KEY = "identity_management_change";
	public final static String INTERVIEW_DEPLOYMENT_VERSIONS = "interview_deployment_versions";
	public final static String WEB_SERVICE_DEPLOYMENT_VERSIONS = "webservice_deployment_versions";
	public final static String COMPATIBILITY_MAP = "compat_map";

	
	/**
	 * Suffixes of the entries that hold cached payloads rather than change notices; getDataKeys
	 * prefixes each one and keeps this order.
	 */
	public final static String[] DATA_KEYS = { INTERVIEW_DEPLOYMENT_VERSIONS, WEB_SERVICE_DEPLOYMENT_VERSIONS, COMPATIBILITY_MAP };
	
	/**
	 * Eight change-notice suffixes; IDENTITY_MANAGEMENT_CHANGE_KEY is not among them, so
	 * getSignalKeys leaves that key out even though it has its own getter.
	 */
	public final static String[] SIGNAL_KEYS = { RULEBASE_ADD_KEY, RULEBASE_UPDATE_KEY, RULEBASE_REMOVE_KEY, 
		RULEBASE_COMPATIBILITY_KEY, PUBLIC_PROPERTY_CHANGE_KEY, DATA_SERVICE_META_CHANGE_KEY, SSL_CERTIFICATE_META_CHANGE_KEY,
		RUNTIME_USER_CHANGE_KEY };
	
	private MemCacheKeys() {
		// private constructor  
	}
	
	/**
	 * A null prefix is concatenated as the text "null", so the result is never null; for example,
	 * prefix "hubA_" gives "hubA_rulebase_add".
	 */
	public static String getRulebaseAddKey(String keyPrefix) {
		return keyPrefix + RULEBASE_ADD_KEY;
	}
	
	public static String getRulebaseUpdateKey(String keyPrefix) {
		return keyPrefix + RULEBASE_UPDATE_KEY;
	}
	
	public static String getRulebaseRemoveKey(String keyPrefix) {
		return keyPrefix + RULEBASE_REMOVE_KEY;
	}
	
	public static String getRulebaseCompatibilityKey(String keyPrefix) {
		return keyPrefix + RULEBASE_COMPATIBILITY_KEY;
	}
	
	public static String getPublicPropertyChangeKey(String keyPrefix) {
		return keyPrefix + PUBLIC_PROPERTY_CHANGE_KEY;
	}
	
	public static String getDataServiceMetaChangeKey(String keyPrefix) {
		return keyPrefix + DATA_SERVICE_META_CHANGE_KEY;
	}
	
	public static String getSSLCertificateMetaChangeKey(String keyPrefix) {
		return keyPrefix + SSL_CERTIFICATE_META_CHANGE_KEY;
	}
	
	public static String getRuntimeUserChangeKey(String keyPrefix) {
		return keyPrefix + RUNTIME_USER_CHANGE_KEY;
	}
	
	public static String getIdentityManagementChangeKey(String keyPrefix) {
		return keyPrefix + IDENTITY_MANAGEMENT_CHANGE_KEY;
	}
	
	public static String getInterviewDeploymentVersionsKey(String keyPrefix) {
		return keyPrefix + INTERVIEW_DEPLOYMENT_VERSIONS;
	}
	
	public static String getWebServiceDeploymentVersionsKey(String keyPrefix) {
		return keyPrefix + WEB_SERVICE_DEPLOYMENT_VERSIONS;
	}
	
	public static String getCompatibilityMapKey(String keyPrefix) {
		return keyPrefix + COMPATIBILITY_MAP;
	}
	
	/**
	 * Builds a new array on each call, index-aligned with SIGNAL_KEYS, so callers can modify it
	 * without touching the shared constant.
	 */
	public static String[] getSignalKeys(String keyPrefix) {
		String[] keys = new String[SIGNAL_KEYS.length];

		for (int i = 0; i < SIGNAL_KEYS.length; i++) {
			keys[i] = keyPrefix + SIGNAL_KEYS[i];
		}

		return keys;
	}
	
	/**
	 * Works like getSignalKeys but over DATA_KEYS, yielding three prefixed keys.
	 */
	public static String[] getDataKeys(String keyPrefix) {
		String[] keys = new String[DATA_KEYS.length];

		for (int i = 0; i < DATA_KEYS.length; i++) {
			keys[i] = keyPrefix + DATA_KEYS[i];
		}

		return keys;
	}
}
