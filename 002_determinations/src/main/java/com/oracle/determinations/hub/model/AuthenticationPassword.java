/*
 * Immutable pair of a password string and its creation date. The constructor rejects null for
 * either value, and toString masks the password.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

/**
 * Holds the password string and date created.
 */
public final class AuthenticationPassword {
	private final String password;
    private final Date created;

    public AuthenticationPassword(String password, Date created) {
        if (password == null) {
        	throw new IllegalArgumentException("password cannot be null");
    	}

        if (created == null) {
        	throw new IllegalArgumentException("created cannot be null");
    	}

        this.password = password;
        this.created = created;
    }
    
    public String getPassword() {
    	return password;
    }

    public Date getCreated() {
    	return created;
    }

    /**
     * Prints asterisks and the password length only, so logging this object never shows the
     * password text; for example "abc" appears as len=3.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("AuthenticationPassword");
        sb.append(" { password='********' (len=").append((password == null) ? 0 : password.length()).append(")");
        sb.append(", created=").append(created);
        sb.append(" }");
        return sb.toString();
    }
}
