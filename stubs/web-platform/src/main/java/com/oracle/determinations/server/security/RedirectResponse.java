/*
 * Stand-in for the rule-execution server host: the client is sent to another URL.
 */
package com.oracle.determinations.server.security;

public class RedirectResponse extends HTTPAuthenticationResponse
{
    private final String location;

    public RedirectResponse(String location)
    {
        this.location = location;
    }

    public String getLocation()
    {
        return location;
    }

    @Override
    public boolean isAuthorised()
    {
        return false;
    }
}
