/*
 * Stand-in for the rule-execution server host: the WS-Security header of a SOAP request, holding
 * a username token, a binary token, or neither.
 */
package com.oracle.determinations.server.security;

public class WSSecurity
{
    private final WSSUsernameToken token;
    private final WSSBinarySecurityToken binarySecurityToken;

    public WSSecurity(WSSUsernameToken token, WSSBinarySecurityToken binarySecurityToken)
    {
        this.token = token;
        this.binarySecurityToken = binarySecurityToken;
    }

    public WSSUsernameToken getToken()
    {
        return token;
    }

    public WSSBinarySecurityToken getBinarySecurityToken()
    {
        return binarySecurityToken;
    }
}
