/*
 * Stand-in for the rule-execution server host: the request may go on to the service.
 */
package com.oracle.determinations.server.security;

public class AuthorisedResponse extends HTTPAuthenticationResponse
{
    @Override
    public boolean isAuthorised()
    {
        return true;
    }
}
