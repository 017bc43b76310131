/*
 * Immutable record of an authenticated identity, an optional password value and an absolute expiry
 * time in epoch milliseconds.
 */
package com.oracle.determinations.util.authentication;

public class AuthenticationInfo {
    private final String identity;
    private final String password;
    private final long expiryTime;

    public AuthenticationInfo(String identity, String password, long expiryTime) {
        this.identity = identity;
        this.password = password;
        this.expiryTime = expiryTime;
    }

    /**
     * Leaves password null. The provider uses this form for cookie and bearer entries, which it
     * never checks against a password.
     */
    public AuthenticationInfo(String identity, long expiryTime) {
        this.identity = identity;
        this.password = null;
        this.expiryTime = expiryTime;
    }

    public String getIdentity() {
        return identity;
    }

    public String getPassword() {
        return password;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * The comparison is strictly greater, so an entry with expiry 1000 is still valid at 1000 and
     * expired from 1001.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiryTime;
    }
}
