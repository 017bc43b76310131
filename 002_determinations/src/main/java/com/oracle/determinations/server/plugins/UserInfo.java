/*
 * Holds a user name with one kind of credential, the other being null. A password expires five
 * minutes after creation; an access token expires at a caller-supplied epoch-millisecond time.
 */
package com.oracle.determinations.server.plugins;

public class UserInfo {
	private final String userName;
	private final String password;
	private final String accessToken;
	private final long expires;
	private static final int CACHE_PERIOD = 5 * 60 * 1000; // 5 minutes in millis

	public UserInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
		this.accessToken = null;
		this.expires = System.currentTimeMillis() + CACHE_PERIOD;
	}

		public UserInfo(String userName, String accessToken, long expires) {
		this.userName = userName;
		this.password = null;
		this.accessToken = accessToken;
		this.expires = expires;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isExpired() {
		// Strictly greater, so the entry still counts as valid at the exact expiry millisecond.
		return System.currentTimeMillis() > expires;
	}
}
