package com.oracle.determinations.server.plugins;

import java.util.HashMap;

/*
 * Caches user info by user name and by access token
 */
public class UserInfoCache {
	/**
	 * Both maps are plain HashMaps, so every access goes through the synchronized methods.
	 */
	private HashMap<String, UserInfo> cachedByIdentifier;
	private HashMap<String, UserInfo> cachedByToken;



	public UserInfoCache() {
		cachedByIdentifier = new HashMap<String, UserInfo>();
		cachedByToken = new HashMap<String, UserInfo>();
	}

	/**
	 * caches the user info, keyed by user name and, if present, by access token
	 */
	public synchronized void addInfo(UserInfo userInfo) {
		// A later addInfo for the same user replaces the name entry but leaves any older token
		// entry in cachedByToken.
		if ( userInfo.getAccessToken() != null) {
			cachedByToken.put(userInfo.getAccessToken(), userInfo);
		}
		cachedByIdentifier.put(userInfo.getUserName(), userInfo);

	}

	public synchronized UserInfo getByToken(String token) {
		UserInfo info = cachedByToken.get(token);
		if (info == null) {
			return null;
		}

		if (info.isExpired() ) {
			// Removing by user name may also drop a newer entry stored under that name.
			cachedByIdentifier.remove(info.getUserName());
			cachedByToken.remove(token);
			return null;
		}

		return info;
	}


	/**
	 * gets the UserInfo for an identifier
	 */
	public synchronized UserInfo getByIdentifier(String identifier) {
		UserInfo info = cachedByIdentifier.get(identifier);
		if (info == null) {
			return null;
		}

		if (info.isExpired() ) {
			cachedByIdentifier.remove(identifier);
			// Only this entry's own token is removed, and only if it has one.
			if (info.getAccessToken() != null) {
				cachedByToken.remove(info.getAccessToken());
			}
			return null;
		}

		return info;
	}


	public synchronized void clear() {
		// The nested lock is on the map object and has no effect on other methods, which lock the
		// cache itself.
		synchronized (cachedByIdentifier) {
			cachedByIdentifier.clear();
			cachedByToken.clear();
		}
	}
}
