/*
 * Unchecked, so callers need not declare it; both constructors pass straight to RuntimeException,
 * and the second keeps the underlying cause.
 */
package com.oracle.determinations.util.authentication;

/**
 * Thrown when a request cannot be authenticated because of a failure (not because the credentials are wrong).
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
