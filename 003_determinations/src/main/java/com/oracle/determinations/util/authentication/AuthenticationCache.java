/*
 * Keeps authentication entries in a HashMap keyed by string. Every method locks this cache
 * instance, and get drops an entry as soon as it is read after expiry.
 */
package com.oracle.determinations.util.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple token cache for authentication information.
 * 
 */
public class AuthenticationCache {
	private Map<String, AuthenticationInfo> cache = new HashMap<>();

	public synchronized void put(String key, AuthenticationInfo info) {
		cache.put(key, info);
	}

	public synchronized void remove(String key) {
		cache.remove(key);
	}

	public synchronized AuthenticationInfo get(String key) {
		AuthenticationInfo info = cache.get(key);
		// Expiry is checked only on read, so get never returns expired info. Entries that are
		// never read again stay in the map until remove or clear.
		if (info != null && info.isExpired()) {
		    cache.remove(key);
			info = null;
		}
		return info;
	}

	public synchronized void clear() {
		cache.clear();
	}

}
