/*
 * Immutable pair of an authentication status and the identity it resolved to. The provider sets
 * the identity only when the status is OK and leaves it null otherwise.
 */
package com.oracle.determinations.util.authentication;

/**
 * Holds the result of an authentication attempt.
 * 
 */
public class AuthenticationResult {

    private final AuthenticationStatus status;
    private final String authenticatedIdentity;
    
    public AuthenticationResult(AuthenticationStatus status, String authenticatedIdentity) {
        this.status = status;
        this.authenticatedIdentity = authenticatedIdentity;
    }

    /**
     * Used for the ERROR results built in the provider's catch blocks, where no identity is known.
     */
    public AuthenticationResult(AuthenticationStatus status) {
        this.status = status;
        this.authenticatedIdentity = null;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getAuthenticatedIdentity() {
        return authenticatedIdentity;
    }

}
