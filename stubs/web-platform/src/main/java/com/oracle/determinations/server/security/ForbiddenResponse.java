/*
 * Stand-in for the rule-execution server host: the request is refused (HTTP 403).
 */
package com.oracle.determinations.server.security;

public class ForbiddenResponse extends HTTPAuthenticationResponse
{
    public static final int STATUS = 403;

    @Override
    public boolean isAuthorised()
    {
        return false;
    }
}
