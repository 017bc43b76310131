/*
 * Checked exception for a failed call to the identity provider, keeping the OAuth error code
 * separate from the description that serves as its message.
 */
package com.oracle.determinations.hub.idcs;

/**
 * An OAuth or OpenID Connect call to the identity provider failed. Holds the OAuth error code
 * (e.g. "invalid_grant") and its description; the description is the exception's message.
 */
public class OAuthCallException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String error;

    public OAuthCallException(String error, String description) {
        super(description);
        this.error = error;
    }

    /**
     * The OAuth error code.
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Puts the code between the class name and the message, for example
        // "...OAuthCallException: invalid_grant: <description>".
        return getClass().getName() + ": " + error + ": " + getMessage();
    }
}
