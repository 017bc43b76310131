/*
 * Stand-in for the rule-execution server host: what a security provider decides about an HTTP
 * request. The host lets the request through, refuses it (403), redirects it or answers it with
 * the given content.
 */
package com.oracle.determinations.server.security;

public abstract class HTTPAuthenticationResponse
{
    /** True when the request may go on to the service. */
    public abstract boolean isAuthorised();
}
