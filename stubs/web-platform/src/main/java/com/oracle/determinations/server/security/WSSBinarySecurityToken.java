/*
 * Stand-in for the rule-execution server host: the BinarySecurityToken (e.g. an OAuth bearer
 * token) of a WS-Security SOAP header.
 */
package com.oracle.determinations.server.security;

public class WSSBinarySecurityToken
{
    private final String token;

    public WSSBinarySecurityToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
